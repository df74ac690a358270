package io.confluent.gateway.license;

/**
 * Constants used throughout the licensing module
 */
public final class LicenseConstants {

    /**
     * Private so the class only holds constants and is never instantiated.
     */
    private LicenseConstants() {
        // Utility class
    }

    // License Types
    public static final String LICENSE_TYPE_ENTERPRISE = "Enterprise";

    // License Subtypes
    public static final String LICENSE_SUBTYPE_PRIVATE_CLOUD = "PrivateCloud";

    // Product Keys
    public static final String ADDON_KEY = "addon";
    public static final String GATEWAY_KEY = "gateway";

    // Confluent Cloud Service Key
    public static final String CC_SERVICE_KEY = "cc_service";

    // SKU Keys
    public static final String SKU_KEY = "SKU";

    // Cloud Addon SKU Values
    public static final String CLOUD_ADDON_SKU = "GTWY-CCADDON";

    // Claim Keys
    public static final String EXP_CLAIM = "exp";
    public static final String IAT_CLAIM = "iat";
    /**
     * Key casing is mixed ("SKU", "licenseSubType", "exp"); keep each string exactly as written,
     * since String comparison is case-sensitive.
     */
    public static final String LICENSE_TYPE_CLAIM = "licenseType";
    public static final String LICENSE_SUBTYPE_CLAIM = "licenseSubType";
}
