package io.confluent.gateway.common.schemavalidation;

/**
 * Constants run from least to most strict validation.
 */
public enum ValidationLevel {
    /**
     * No data validation is performed.
     */
    NONE,
    /**
     * Records are validated to ensure they are all (serialized) with a single schema ID.
     */
    ID,
    /**
     * Records are validated to ensure they are all compatible with a single schema.
     */
    SCHEMA,
    /**
     * Records are validated to ensure they are all compatible with a single schema, and to ensure
     * they match any validation rules defined on the schema.
     */
    SCHEMA_RULES;

    /**
     * The default is NONE, so no validation is performed unless a stricter level is given.
     */
    public static final ValidationLevel DEFAULT = NONE;
}
