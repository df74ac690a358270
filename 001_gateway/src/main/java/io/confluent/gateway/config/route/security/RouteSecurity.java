/*
 * Holds a route's security settings and validates them as the record is built. It rejects a route
 * that combines the typed clientAuth/clusterAuth model with the legacy
 * swapConfig/passthroughConfig maps.
 */
package io.confluent.gateway.config.route.security;

import io.confluent.gateway.common.config.exception.GatewayConfigParseException;
import io.confluent.gateway.common.security.AuthStrategy;
import io.confluent.gateway.common.security.ClientAuth;
import io.confluent.gateway.common.security.ClusterAuth;
import io.confluent.gateway.config.ssl.Ssl;

import java.util.Map;

import lombok.Builder;

@Builder
public record RouteSecurity(AuthStrategy auth, Ssl ssl, Map<String, Object> swapConfig, Map<String, Object> passthroughConfig, ClientAuth clientAuth,
                            Map<String, ClusterAuth> clusterAuth) {

  /**
   * A null auth becomes AuthStrategy.DEFAULT before the swap check, so a default that is a swap
   * strategy also requires swapConfig, unless the typed clientAuth/clusterAuth model is used.
   */
  public RouteSecurity {
    var effectiveAuth = auth == null ? AuthStrategy.DEFAULT : auth;
    if (effectiveAuth.isSwap() && swapConfig == null && clientAuth == null && clusterAuth == null) {
      throw new GatewayConfigParseException("swapConfig must be provided when using a swap auth strategy");
    }
    auth = effectiveAuth;
    // The one-argument withDefaults demands a truststore whenever client auth resolves to anything
    // but NONE, so a bad ssl block fails here while the route is built; a null ssl stays null.
    ssl = ssl != null ? Ssl.withDefaults(ssl) : null;

    boolean hasTypedModel = clientAuth != null || clusterAuth != null;
    boolean hasLegacyModel = swapConfig != null || passthroughConfig != null;
    if (hasTypedModel && hasLegacyModel) {
      throw new GatewayConfigParseException("swapConfig and passthroughConfig are not valid anymore. Please remove those.");
    }
  }

  /**
   * Legacy-model constructor: with clientAuth and clusterAuth left null, a swap strategy here
   * needs a non-null swapConfig or construction throws.
   */
  public RouteSecurity(AuthStrategy auth, Ssl ssl, Map<String, Object> swapConfig, Map<String, Object> passthroughConfig) {
    this(auth, ssl, swapConfig, passthroughConfig, null, null);
  }

  @Deprecated(since = "1.4.0", forRemoval = false)
  public Map<String, Object> swapConfig() {
    return swapConfig;
  }

  @Deprecated(since = "1.4.0", forRemoval = false)
  public Map<String, Object> passthroughConfig() {
    return passthroughConfig;
  }

  /**
   * Because construction rejects both models together, at most one of hasTypedModel and
   * hasLegacyModel is true, and both are false when neither model is given.
   */
  public boolean hasTypedModel() {
    return clientAuth != null || clusterAuth != null;
  }

  public boolean hasLegacyModel() {
    return swapConfig != null || passthroughConfig != null;
  }

}
