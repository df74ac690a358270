/*
 * Holds the string literals the config adapter shares: keys read from the configuration map, type
 * identifiers for filters and routers, and suffixes for building generated names.
 * ConfigUtil.routerName shows how a suffix is used, by appending the router suffix to a route
 * name.
 */
package io.confluent.gateway.configadapter.constants;

/**
 * Centralized constants for configuration keys, types, and identifiers.
 */
public final class ConfigurationConstants {
  /**
   * Private and empty, so no instance can be made and the class only serves its static fields.
   */
  private ConfigurationConstants() {
  }

  // Top-level config keys
  public static final String MANAGEMENT_CONFIG_KEY = "management";
  /**
   * These values have to match the configuration's map keys exactly, because string keys are
   * compared case-sensitively.
   */
  public static final String MICROMETER_CONFIG_KEY = "micrometer";
  public static final String FILTER_DEFINITIONS_KEY = "filterDefinitions";
  public static final String DEFAULT_FILTERS_KEY = "defaultFilters";
  public static final String VIRTUAL_CLUSTERS_KEY = "virtualClusters";
  public static final String CLUSTER_DEFINITIONS_KEY = "clusterDefinitions";
  public static final String ROUTER_DEFINITIONS_KEY = "routerDefinitions";
  public static final String USE_IO_URING_KEY = "useIoUring";

  // Dynamic router configuration
  public static final String DYNAMIC_ROUTER_TYPE = "GatewayDynamicRouterFactory";
  /**
   * ConfigUtil.routerName appends this suffix, so route "orders" gets the router name
   * "orders-router".
   */
  public static final String ROUTER_NAME_SUFFIX = "-router";
  public static final String PROMETHEUS_ENDPOINT = "prometheus";

  // AuthSwap filter configuration
  public static final String AUTH_SWAP_FILTER_TYPE = "AuthSwap";
  public static final String SWAP_FILTER_SUFFIX = "-swap-filter";

  // Authentication filter configuration
  public static final String CLIENT_AUTHENTICATION_FILTER_TYPE = "ClientAuthenticationFilterFactory";
  public static final String CLIENT_AUTHENTICATION_FILTER_SUFFIX = "-client-authentication-filter";
  public static final String CLUSTER_AUTHENTICATION_FILTER_TYPE = "ClusterAuthenticationFilterFactory";
  public static final String CLUSTER_AUTHENTICATION_FILTER_SUFFIX = "-cluster-authentication-filter";

  // SASL extension and interceptor configuration
  public static final String SASL_EXTENSION_FILTER_SUFFIX = "-sasl-extension-filter";
  /**
   * This group has two suffixes but only one extension type, next to the separate SCRAM credential
   * type and its suffix.
   */
  public static final String CLUSTER_EXTENSION_FILTER_SUFFIX = "-cluster-extension-filter";
  public static final String SASL_EXTENSION_FILTER_TYPE = "SaslExtension";
  public static final String SCRAM_CREDENTIAL_FILTER_TYPE = "ScramCredentialFilterFactory";
  public static final String SCRAM_CREDENTIAL_FILTER_SUFFIX = "-scram-credential-filter";

  // Fencing filter configuration
  public static final String FENCING_FILTER_TYPE = "FencingFilterFactory";
  public static final String FENCING_FILTER_SUFFIX = "-fencing-filter";

  // Fencing filter configuration - V2
  public static final String FENCING_FILTER_TYPE_V2 = "FencingFilterV2Factory";
  /**
   * Unlike the other filter suffixes, this one does not end in "-filter", so names built from it
   * will not share that ending.
   */
  public static final String FENCE_FILTER_V2_SUFFIX = "-fence-v2";

  // Schema Validation Produce filter configuration
  public static final String SCHEMA_VALIDATION_PRODUCE_FILTER_TYPE = "SchemaValidationProduceRequest";
  public static final String SCHEMA_VALIDATION_PRODUCE_FILTER_SUFFIX = "-schema-validation-produce-filter";

  // Schema Validation Fetch filter configuration
  public static final String SCHEMA_VALIDATION_FETCH_FILTER_TYPE = "SchemaValidationFetchResponse";
  public static final String SCHEMA_VALIDATION_FETCH_FILTER_SUFFIX = "-schema-validation-fetch-filter";

  // Secret store and cluster auth configuration
  public static final String SECRET_STORE_KEY = "secretStore";
  /**
   * This text is the same as the "clusterAuth" literal that ConfigUtil.isNoneClusterAuth reads, so
   * renaming one without the other would break that lookup.
   */
  public static final String CLUSTER_AUTH_KEY = "clusterAuth";
}
