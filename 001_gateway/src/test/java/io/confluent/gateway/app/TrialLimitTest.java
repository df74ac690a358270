/*
 * Resolves features from a license that cannot be verified and checks the trial fallback: at most
 * four routes and no hot reload. Four routes are accepted, and a fifth is refused with a message
 * naming both counts.
 */
package io.confluent.gateway.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.confluent.gateway.license.DefaultLicenseKeyResolver;
import io.confluent.license.InvalidLicenseException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrialLimitTest {

    @TempDir
    Path dir;

    @Test
    void unverifiableLicenseGivesTrialLimitsThatRefuseAFifthRoute() throws Exception {
        // The resolver cannot verify this content, which is what leads to the trial features.
        Path license = Files.writeString(dir.resolve("license.txt"), "eyJhbGciOiJSUzI1NiJ9.e30.c2ln\n");
        GatewayFeatures trial = new LicenseFeatureResolver(new DefaultLicenseKeyResolver(), true)
                .resolveFeatures(license.toFile());
        assertEquals(4, trial.getMaxRoutes());
        assertFalse(trial.isHotReloadEnabled());

        ConfigurationManager manager = new ConfigurationManager();
        // Exactly at the limit passes without throwing.
        trial.ensureConfigCompatibility(manager.parseGatewayConfig(
                TestConfigs.write(dir.resolve("four.yaml"), TestConfigs.gateway("c4", 4))));
        var five = manager.parseGatewayConfig(TestConfigs.write(dir.resolve("five.yaml"), TestConfigs.gateway("c5", 5)));
        var error = assertThrows(InvalidLicenseException.class, () -> trial.ensureConfigCompatibility(five));
        assertEquals("Cannot configure 5 routes. License allows maximum 4 routes.", error.getMessage());
    }
}
