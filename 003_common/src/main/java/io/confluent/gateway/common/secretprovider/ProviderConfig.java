/*
 * Lets Jackson pick the concrete secret-store configuration record from the JSON "type" property:
 * the value is matched against the names registered below, and the matching record is built.
 * Because the property is EXISTING_PROPERTY and visible, the discriminator is not stripped from
 * the input. It is also bound to each record's own type component, so type() returns the same
 * string that selected the record.
 */
package io.confluent.gateway.common.secretprovider;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.confluent.gateway.common.secretprovider.aws.AwsProviderConfig;
import io.confluent.gateway.common.secretprovider.azure.AzureProviderConfig;
import io.confluent.gateway.common.secretprovider.cyberark.CyberArkProviderConfig;
import io.confluent.gateway.common.secretprovider.file.FileProviderConfig;
import io.confluent.gateway.common.secretprovider.vault.VaultProviderConfig;

/**
 * Common interface for different secret store provider configurations, selected by "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        property = "type",
        visible = true,
        include = JsonTypeInfo.As.EXISTING_PROPERTY)
@JsonSubTypes({
        // Each name here is the literal "type" string that selects the record next to it.
        @JsonSubTypes.Type(value = VaultProviderConfig.class, name = "Vault"),
        @JsonSubTypes.Type(value = AwsProviderConfig.class, name = "AWS"),
        @JsonSubTypes.Type(value = AzureProviderConfig.class, name = "Azure"),
        @JsonSubTypes.Type(value = FileProviderConfig.class, name = "File"),
        @JsonSubTypes.Type(value = CyberArkProviderConfig.class, name = "CyberArk")
})
public interface ProviderConfig {
    String type();
}
