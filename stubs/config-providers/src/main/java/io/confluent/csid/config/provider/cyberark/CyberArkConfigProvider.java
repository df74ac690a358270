// Stand-in for the CyberArk config provider: keeps secrets in memory for the process.
package io.confluent.csid.config.provider.cyberark;

import io.confluent.csid.config.provider.common.AbstractConfigProvider;

/** A secret holds one value, given under the secret's own name; stores are told apart by cyberark.url. */
public class CyberArkConfigProvider extends AbstractConfigProvider<String> {

    public CyberArkConfigProvider() {
        super("cyberark.url");
    }
}
