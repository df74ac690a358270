/*
 * Reads gateway configuration from YAML text or a stream into a GatewayConfiguration and completes
 * it via GatewayConfiguration.withDefaults before returning it. One mapper is shared by all parser
 * instances, and enum values bind regardless of letter case.
 */
package io.confluent.gateway.config;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

public class GatewayConfigParser {

    /**
     * Built and configured once at class load; an ObjectMapper can be shared across threads once
     * its configuration is finished, so concurrent parse calls need no locking.
     */
    private static final ObjectMapper mapper = YAMLMapper.builder()
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
            .build();

    // register the Jackson modules found on the classpath once for the shared mapper
    static {
        mapper.findAndRegisterModules();
    }

    public GatewayConfigParser() {
    }

    /**
     * Blank input, including whitespace only, is rejected before the mapper runs; Jackson read and
     * syntax errors surface as GatewayConfigParseException with the cause kept.
     */
    public GatewayConfiguration parse(String config) {
        // Validate the input string
        if (StringUtils.isBlank(config)) {
            throw new GatewayConfigParseException("Configuration string cannot be null or empty");
        }

        try {
            return GatewayConfiguration.withDefaults(mapper.readValue(config, GatewayConfiguration.class));
        } catch (IOException e) {
            throw new GatewayConfigParseException("Couldn't parse gateway configuration", e);
        }
    }

    public GatewayConfiguration parse(InputStream inputStream) {
        if (inputStream == null) {
            throw new GatewayConfigParseException("Gateway configuration InputStream cannot be null");
        }

        try {
            return GatewayConfiguration.withDefaults(mapper.readValue(inputStream, GatewayConfiguration.class));
        } catch (IOException e) {
            throw new GatewayConfigParseException("Couldn't parse gateway configuration", e);
        }
    }
}
