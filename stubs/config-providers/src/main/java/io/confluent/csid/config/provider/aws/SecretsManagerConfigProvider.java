// Stand-in for the AWS Secrets Manager config provider: keeps secrets in memory for the process.
package io.confluent.csid.config.provider.aws;

import io.confluent.csid.config.provider.common.AbstractConfigProvider;

/** A secret holds one value, given under the secret's own name; stores are told apart by aws.region. */
public class SecretsManagerConfigProvider extends AbstractConfigProvider<String> {

    public SecretsManagerConfigProvider() {
        super("aws.region");
    }
}
