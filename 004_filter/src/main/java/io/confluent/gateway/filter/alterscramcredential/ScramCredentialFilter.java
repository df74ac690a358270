/*
 * Lets only the configured admin principal alter or describe SCRAM credentials through the proxy.
 * Each handler first calls verifyAdmin on the connection's authenticated subject. On failure it
 * answers with a CLUSTER_AUTHORIZATION_FAILED response built by ResponseUtils. On success it
 * passes the request and context to the ScramCredentialManager, whose stage becomes the filter's
 * result.
 */
package io.confluent.gateway.filter.alterscramcredential;

import io.confluent.gateway.filter.utils.ResponseUtils;
import io.kroxylicious.kafka.common.message.AlterUserScramCredentialsRequestData;
import io.kroxylicious.kafka.common.message.DescribeUserScramCredentialsRequestData;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.filter.AlterUserScramCredentialsRequestFilter;
import io.kroxylicious.proxy.filter.DescribeUserScramCredentialsRequestFilter;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.RequestFilterResult;

import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("java:S112")
public class ScramCredentialFilter implements AlterUserScramCredentialsRequestFilter, DescribeUserScramCredentialsRequestFilter {
  private static final Logger LOGGER = LoggerFactory.getLogger(ScramCredentialFilter.class);
  /**
   * Supplied through the factory's createFilter, so one instance can serve several filters; it
   * keeps no per-connection state.
   */
  final ScramCredentialManager manager;
  /**
   * Compared ignoring case against principal names, so a principal named "ADMIN" passes when this
   * is "admin".
   */
  private final String adminUsername;

  public ScramCredentialFilter(ScramCredentialManager manager, String adminUsername) {
    this.manager = manager;
    this.adminUsername = adminUsername;
  }

  @Override
  public CompletionStage<RequestFilterResult> onAlterUserScramCredentialsRequest(
      short apiVersion,
      RequestHeaderData header,
      AlterUserScramCredentialsRequestData request,
      FilterContext context) {

  // Short-circuit if not admin
  if (!verifyAdmin(context)) {
      // The request never reaches the manager or the secret store in this branch.
      return ResponseUtils.createFailureResponse(
          request,
          context,
          Errors.CLUSTER_AUTHORIZATION_FAILED.code(),
          "Unauthorized: only admin can describe SCRAM credentials");
    }

    LOGGER.info("alterScramCredentials request received with authenticated user");
    // The returned stage completes only when the manager has finished all of its secret store work
    // for this request.
    return manager.handleAlterScramCredentials(request, context);
  }

  @Override
  public CompletionStage<RequestFilterResult> onDescribeUserScramCredentialsRequest(
      short apiVersion,
      RequestHeaderData header,
      DescribeUserScramCredentialsRequestData request,
      FilterContext context) {

    // Short-circuit if not admin
    if (!verifyAdmin(context)) {
      return
          ResponseUtils.createFailureResponse(
              request,
              context,
              Errors.CLUSTER_AUTHORIZATION_FAILED.code(),
              "Unauthorized: only admin can describe SCRAM credentials");
    }


    LOGGER.info("describeScramCredentials request received with authenticated user");
    return manager.handleDescribeScramCredentials(request, context);
  }

  /**
   * Returns false when no subject is authenticated or when no principal's name matches
   * adminUsername ignoring case. One matching principal among several is enough: principals
   * {alice, Admin} with adminUsername "admin" pass.
   */
  private Boolean verifyAdmin(FilterContext context) {
    // Check if the user is authenticated
    if (context.authenticatedSubject() == null) {
      LOGGER.info("unauthenticated scram credentials request received");
      return false;
    }

    // Check if the user is an admin by looking for admin user in the principals
    if (context.authenticatedSubject().principals().stream().noneMatch(
        principal -> principal.name().equalsIgnoreCase(adminUsername))) {
      // User is not admin - short-circuit with authorization error
      LOGGER.info("scram credentials request received with non-admin user");
      return false;
    }
    return true;
  }
}
