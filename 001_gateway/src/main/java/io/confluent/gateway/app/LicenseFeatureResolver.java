/*
 * Turns verified license JWT claims into a GatewayFeatures instance. The file-based overloads
 * first verify the license file with LicenseVerifier and the key resolver, then pass the resulting
 * claims list on. Each claim set is tested against four kinds of grant: a private-cloud enterprise
 * license, an optional plain enterprise fallback, a gateway add-on, and a cloud-service SKU
 * add-on. Every match only switches features on, so grants from several claim sets add up. If no
 * claim set matches, trial limits apply.
 */
package io.confluent.gateway.app;

import io.confluent.gateway.license.DefaultLicenseKeyResolver;
import io.confluent.gateway.license.LicenseKeyResolver;
import io.confluent.gateway.license.LicenseVerifier;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class LicenseFeatureResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseFeatureResolver.class);

    private final LicenseKeyResolver licenseKeyResolver;
    /**
     * This flag is set only through the all-args constructor. The shorter constructors pass false,
     * which keeps the plain enterprise fallback off.
     */
    private final boolean allowCPLicense;

    public LicenseFeatureResolver() {
        this(new DefaultLicenseKeyResolver());
    }

    public LicenseFeatureResolver(final LicenseKeyResolver licenseKeyResolver) {
        this(licenseKeyResolver, false);
    }

    private static boolean isEnterpriseLicense(final JwtClaims jwtClaims) {
        // The claim is cast directly, so a non-string licenseType fails with ClassCastException.
        // The comparison ignores case.
        final String licenseType = (String) jwtClaims.getClaimValue("licenseType");
        return licenseType != null && Objects.equals(licenseType.toLowerCase(), "Enterprise".toLowerCase());
    }

    private static boolean isExpired(final JwtClaims jwtClaims) {
        try {
            // A missing or malformed exp claim counts as expired, so such a license grants nothing
            // through any check that calls this method.
            return jwtClaims.getExpirationTime().getValueInMillis() < System.currentTimeMillis();
        } catch (MalformedClaimException e) {
            LOGGER.warn("Failed to parse expiration claim", e);
            return true;
        } catch (NullPointerException e) {
            LOGGER.warn("Expiration claim is missing", e);
            return true;
        }
    }

    // The add-on "exp" value is in epoch seconds
    private static boolean isUnexpiredAddon(Map<?, ?> addonEntry) {
        final Object expValue = addonEntry.get("exp");
        if (expValue instanceof Number) {
            final long expSeconds = ((Number) expValue).longValue();
            // The comparison is made in whole seconds, and an exp equal to the current second
            // still counts as valid. An exp that is missing or not a number makes the add-on
            // expired.
            return expSeconds >= System.currentTimeMillis() / 1000;
        }
        return false;
    }

    private static boolean hasPrivateCloudSubtype(final JwtClaims jwtClaims) {
        final String licenseSubtype = (String) jwtClaims.getClaimValue("licenseSubType");
        return licenseSubtype != null && Objects.equals(licenseSubtype.toLowerCase(), "PrivateCloud".toLowerCase());
    }

    private static boolean isCpcLicense(final JwtClaims jwtClaims) {
        // All three conditions must hold: unexpired, Enterprise type, and the PrivateCloud
        // subtype.
        return !isExpired(jwtClaims) && isEnterpriseLicense(jwtClaims) && hasPrivateCloudSubtype(jwtClaims);
    }

    private boolean isCpLicenseFallback(final JwtClaims jwtClaims) {
        // Because this requires the subtype to be absent, it never matches a claim set that
        // isCpcLicense accepts.
        return allowCPLicense && !isExpired(jwtClaims) && isEnterpriseLicense(jwtClaims) && !hasPrivateCloudSubtype(jwtClaims);
    }

    /**
     * The base license must itself be unexpired and Enterprise. Then addon.gateway must be a map
     * whose own exp is still in the future.
     */
    private static boolean isCpGatewayAddon(final JwtClaims jwtClaims) {
        if (isExpired(jwtClaims) || !isEnterpriseLicense(jwtClaims)) {
            return false;
        }
        final Object claimValue = jwtClaims.getClaimValue("addon");
        if (claimValue instanceof Map<?, ?> addon) {
            final Object gatewayAddon = addon.get("gateway");
            if (gatewayAddon instanceof Map<?, ?> gatewayMap) {
                return isUnexpiredAddon(gatewayMap);
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Unlike the gateway add-on, this check does not look at the base license's type or expiry. It
     * only uses each SKU entry's own exp value.
     */
    private static boolean isCcGatewayAddon(final JwtClaims jwtClaims) {
        final Object claimValue = jwtClaims.getClaimValue("addon");
        if (claimValue instanceof Map<?, ?> addon) {
            final Object ccServices = addon.get("cc_service");
            if (ccServices instanceof List<?>) {
                final List<?> cloudSKUs = (List<?>) ccServices;
                return !cloudSKUs.isEmpty() && cloudSKUs.stream().anyMatch(sku -> {
                    if (sku instanceof Map<?, ?>) {
                        final Map<?, ?> skuMap = (Map<?, ?>) sku;
                        final String skuValue = (String) skuMap.get("SKU");
                        // The SKU is upper-cased before the comparison, so its case does not
                        // matter. A non-string SKU value would fail the cast.
                        final boolean isCloudGatewayAddon = skuValue != null && Objects.equals(skuValue.toUpperCase(), "GTWY-CCADDON");
                        return isCloudGatewayAddon && isUnexpiredAddon(skuMap);
                    }
                    return false;
                });
            }
            // If cc_service is missing or is not a list, the claim set does not qualify.
            return false;
        } else {
            return false;
        }
    }

    public GatewayFeatures resolveFeatures(final File licenseFile) {
        // A new verifier wrapping the configured key resolver is built on each call.
        return resolveFeatures(new LicenseVerifier(licenseKeyResolver), licenseFile);
    }
    
    public GatewayFeatures resolveFeatures(final LicenseVerifier licenseParser, final File licenseFile) {
        return resolveFeatures(licenseParser.verify(licenseFile));
    }

    public GatewayFeatures resolveFeatures(final List<JwtClaims> jwtClaimsCollection) {
        final GatewayFeatures.GatewayFeaturesBuilder features = GatewayFeatures.builder();
        // This stays true only while no claim set matches any grant, and an empty list leaves it
        // true.
        boolean isTrial = true;

        // The builder accumulates across iterations, and every branch only sets flags to true or
        // the limit to unlimited. The order of the claim sets therefore never reduces what has
        // been granted.
        for (final JwtClaims jwtClaims : jwtClaimsCollection) {
            if (isCpcLicense(jwtClaims)) {
                features
                        .onPremiseRoutingEnabled(true)
                        .cloudRoutingEnabled(true)
                        .unlimitedRoutes(true)
                        .hotReloadEnabled(true)
                        .dataGovernancePolicyEnabled(true);
                isTrial = false;
            }
            // This fallback leaves cloud routing at its default of false unless another claim set
            // switches it on.
            if (isCpLicenseFallback(jwtClaims)) {
                features
                        .onPremiseRoutingEnabled(true)
                        .unlimitedRoutes(true)
                        .hotReloadEnabled(true)
                        .dataGovernancePolicyEnabled(true);
                isTrial = false;
            }
            if (isCpGatewayAddon(jwtClaims)) {
                features
                        .onPremiseRoutingEnabled(true)
                        .cloudRoutingEnabled(true)
                        .unlimitedRoutes(true)
                        .hotReloadEnabled(true)
                        .dataGovernancePolicyEnabled(true);
                isTrial = false;
            }
            if (isCcGatewayAddon(jwtClaims)) {
                features
                        .cloudRoutingEnabled(true)
                        .onPremiseRoutingEnabled(true)
                        .unlimitedRoutes(true)
                        .hotReloadEnabled(true)
                        .dataGovernancePolicyEnabled(true);
                isTrial = false;
            }
        }

        // Under trial, both routing types and data governance are on, routes are capped at 4, and
        // hot reload stays off.
        if (isTrial) {
            LOGGER.info("No valid Enterprise license found. Applying trial feature limits.");
            features
                    .onPremiseRoutingEnabled(true)
                    .cloudRoutingEnabled(true)
                    .maxRoutes(GatewayFeatures.getDefaultMaxRoutes())
                    .dataGovernancePolicyEnabled(true);
        }

        return features.build();
    }
}
