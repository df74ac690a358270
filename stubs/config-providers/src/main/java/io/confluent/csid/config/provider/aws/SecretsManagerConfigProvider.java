// Stand-in for the AWS Secrets Manager config provider: keeps secrets in memory for the process.
package io.confluent.csid.config.provider.aws;

import io.confluent.csid.config.provider.common.AbstractConfigProvider;

import java.util.Map;

/** A secret holds one value, given under the secret's own name; stores are told apart by aws.region. */
public class SecretsManagerConfigProvider extends AbstractConfigProvider<String> {

    public SecretsManagerConfigProvider() {
        super("aws.region");
    }

    @Override
    protected Map<String, String> fields(String path, String secret) {
        return Map.of(path, secret);
    }

    @Override
    protected String toSecret(String value) {
        return value;
    }
}
