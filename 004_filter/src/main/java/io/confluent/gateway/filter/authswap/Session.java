package io.confluent.gateway.filter.authswap;

import io.kroxylicious.proxy.filter.FilterContext;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-connection session state for both legs: client to gateway, and gateway to cluster. The two
 * legs are tracked separately because they expire independently.
 */
public class Session {

  private static final Logger LOGGER = LoggerFactory.getLogger(Session.class);

  private Boolean clusterConnectionEstablished = false;

  // Client <-> Gateway session
  private Long clientToGatewaySessionLifetimeEpochMs;
  // Gateway <-> cluster re-authenticated session lifetime (duration in ms)
  private Long gatewayToClusterSessionLifetimeMs;
  // Gateway <-> cluster session start time
  private long gatewayToClusterSessionStartTime;
  // Client <-> Gateway session start time
  private long clientToGatewaySessionStartTime;

  /**
   * Precondition: updateGatewayToClusterSession has been called with a non-null value. Unboxing a
   * null Long here throws NullPointerException.
   */
  public long getGatewayToClusterSessionLifetimeMs() {
    return gatewayToClusterSessionLifetimeMs;
  }

  /**
   * The stored value is compared against System.currentTimeMillis() in shouldClientReauthenticate,
   * so it acts as an absolute expiry time. Null or 0 disables client reauthentication.
   */
  public void updateClientToGatewaySession(Long sessionLifetimeMs) {
    this.clientToGatewaySessionLifetimeEpochMs = sessionLifetimeMs;
    this.clientToGatewaySessionStartTime = System.currentTimeMillis();
  }

  /**
   * The value here is a duration, measured from now. Setting the established flag stops the None
   * and mTLS processors from intercepting ordinary requests.
   */
  public void updateGatewayToClusterSession(Long sessionLifetimeMs) {
    this.gatewayToClusterSessionLifetimeMs = sessionLifetimeMs;
    this.gatewayToClusterSessionStartTime = System.currentTimeMillis();
    this.clusterConnectionEstablished = true;
  }

  /**
   * Determines if gateway -> cluster session should be reauthenticated
   *
   * @return true if re-authentication should be initiated, false otherwise
   */
  public boolean shouldGatewayReauthenticate() {
    // Null or 0 means no lifetime is known, so reauthentication is never triggered.
    if (gatewayToClusterSessionLifetimeMs == null || gatewayToClusterSessionLifetimeMs == 0) {
      return false;
    }

    long elapsedTime = getGatewayToClusterElapsedTime();
    long nextReauthTime = getNextReauthTime();

    // Reauthenticates early, at 80% of the lifetime. For example, a 60000 ms lifetime triggers
    // once 48000 ms have elapsed.
    return elapsedTime >= nextReauthTime;
  }

  /**
   * Determines if client -> gateway session should be reauthenticated
   * @return true if re-authentication should be initiated, false otherwise
   */
  public boolean shouldClientReauthenticate() {
    // Null or 0 disables client reauthentication.
    if (clientToGatewaySessionLifetimeEpochMs == null || clientToGatewaySessionLifetimeEpochMs == 0) {
      return false;
    }

    return System.currentTimeMillis() >= clientToGatewaySessionLifetimeEpochMs ;
  }


  /**
   * Returns the remaining client session time in ms to send to the client.
   *
   * @param connectionsMaxReauthMs configured maximum session reauth time, may be null
   * @param context filter context of the channel
   * @return remaining session time in ms, never negative
   */
  public long calculateRemainingSessionTimeMs(Long connectionsMaxReauthMs, FilterContext context) {
    long remainingSessionTimeMs = 0;
    long currentTimeMs = System.currentTimeMillis();
    long currentTimeMsNanos = System.nanoTime();

    Long sessionExpirationTimeNanos = null;
    boolean maxReauthConfigured = connectionsMaxReauthMs != null && connectionsMaxReauthMs > 0;
    // Side effect: when only connectionsMaxReauthMs is set, the client expiry field is filled in
    // as now plus that value. Later calls and shouldClientReauthenticate then see a token expiry.
    // A stored 0 means no token expiration, as in shouldClientReauthenticate.
    if (clientToGatewaySessionLifetimeEpochMs != null || maxReauthConfigured) {
      if (clientToGatewaySessionLifetimeEpochMs == null || clientToGatewaySessionLifetimeEpochMs == 0) {
        // we have a configured maximum session reauth time but no token expiration, so use configured value
        remainingSessionTimeMs = zeroIfNegative(connectionsMaxReauthMs);
        // Example: now=1000 and max=5000 store an expiry of 6000.
        clientToGatewaySessionLifetimeEpochMs = currentTimeMs + remainingSessionTimeMs;
      } else if (!maxReauthConfigured) {
        // we have a token expiration but no configured maximum session reauth time, so token
        // expiration governs
        remainingSessionTimeMs = zeroIfNegative(clientToGatewaySessionLifetimeEpochMs - currentTimeMs);
      } else {
        // we have both session and token expiration set; if session expiration is sooner, then use it
        remainingSessionTimeMs = zeroIfNegative(Math.min(clientToGatewaySessionLifetimeEpochMs - currentTimeMs, connectionsMaxReauthMs));
      }
      // This is milliseconds converted to nanoseconds. It is only used to choose which debug
      // message to log.
      sessionExpirationTimeNanos = currentTimeMsNanos + 1000 * 1000 * remainingSessionTimeMs;
    }
    // else sessionExpirationTimeNanos == null; reauth disabled since no token expiration and no configured maximum session reauth time

    if (clientToGatewaySessionLifetimeEpochMs != null) {
      LOGGER.debug(
          "Session max lifetime from broker config={} ms, credential expiration={} ({} ms); "
              + "session expiration = {} ({} ms),  sending {} ms to client for channel: {}",
          connectionsMaxReauthMs,
          new Date(clientToGatewaySessionLifetimeEpochMs),
          clientToGatewaySessionLifetimeEpochMs - currentTimeMs,
          new Date(currentTimeMs + remainingSessionTimeMs),
          remainingSessionTimeMs,
          remainingSessionTimeMs,
          context.channelDescriptor());
    } else if (sessionExpirationTimeNanos != null) {
      LOGGER.debug(
          "Session max lifetime from broker config={} ms, no credential expiration; "
              + "session expiration = {} ({} ms),  sending {} ms to client for channel: {}",
          connectionsMaxReauthMs,
          new Date(currentTimeMs + remainingSessionTimeMs),
          remainingSessionTimeMs,
          remainingSessionTimeMs,
          context.channelDescriptor());
    } else {
      LOGGER.debug(
          "Session max lifetime from broker config={} ms, no credential expiration; "
              + "no session expiration, sending 0 ms to client for channel: {}",
          connectionsMaxReauthMs,
          context.channelDescriptor());
    }

    return remainingSessionTimeMs;
  }

  private long zeroIfNegative(long value) {
    return Math.max(0, value);
  }

  private long getGatewayToClusterElapsedTime() {
    return System.currentTimeMillis() - gatewayToClusterSessionStartTime;
  }

  private long getClientToGatewayElapsedTime() {
    return System.currentTimeMillis() - clientToGatewaySessionStartTime;
  }

  private long getNextReauthTime() {
    // The result is truncated toward zero. For example, 1001 ms gives 800.
    return (long) (gatewayToClusterSessionLifetimeMs * 0.8);
  }

  public Boolean isClusterConnectionEstablished() {
    return clusterConnectionEstablished;
  }
}
