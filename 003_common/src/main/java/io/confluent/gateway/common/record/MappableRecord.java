package io.confluent.gateway.common.record;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Base interface for configuration records that can be converted to a Map of configuration
 * strings. Implementing records just need to define the field name to the configuration key
 * mapping and this interface simplifies the implementation by providing a default implementation
 * for the conversion.
 */
public interface MappableRecord {
    
    /**
     * Converts the implementing record into a Map of configuration strings.
     * 
     * @return Map containing the record's configuration fields. The record fields are converted
     *         to configuration keys using the mapping provided by {@link #getConfigKeyMap()}.
     * @throws RuntimeException if any field conversion fails
     */
    default Map<String, String> toMap() {
        // A fresh HashMap is built on every call, so entry order in the result is unspecified.
        final var configMap = new HashMap<String, String>();
        
        // Reflectively convert fields using class mapping
        final RecordComponent[] components = this.getClass().getRecordComponents();
        
        // Implementers must be records: for a non-record class getRecordComponents() returns null
        // and streaming it throws NullPointerException.
        Arrays.stream(components).forEach(component -> {
            try {
                final String fieldName = component.getName();
                // Primitive components are boxed and never null, so a mapped boolean always
                // appears, e.g. useJson false gives "use.json" -> "false".
                final Object value = component.getAccessor().invoke(this);
                
                // Only include non-null values that have a configuration key
                Optional.ofNullable(value)
                        .map(Object::toString)
                        .flatMap(valueStr -> Optional.ofNullable(getConfigKey(fieldName))
                                .map(configKey -> Map.entry(configKey, valueStr)))
                        .ifPresent(entry -> configMap.put(entry.getKey(), entry.getValue()));
            } catch (Exception e) {
                // Any reflective failure aborts the whole conversion and the partly filled map is
                // discarded.
                throw new RuntimeException("Failed to convert config field: " + component.getName(), e);
            }
        });
        
        return configMap;
    }

    /**
     * Gets the mapping between record field names and their corresponding configuration keys.
     * 
     * @return Map with field names as keys and configuration keys as values
     */
    @JsonIgnore
    Map<String, String> getConfigKeyMap();

    /**
     * Converts a field name to its corresponding configuration key.
     * 
     * @param fieldName The name of the record field
     * @return The corresponding configuration key, or null if the field has none
     */
    @JsonIgnore
    default String getConfigKey(String fieldName) {
        // Fields absent from the key map yield null and are left out of toMap().
        return getConfigKeyMap().get(fieldName);
    }
}
