package io.confluent.gateway.filter.authswap.response;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

<#list imports as imp>
import ${imp};
</#list>
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for creating simple (non-batched) error responses based on an API key and error code.
 *
 * <p>Each API covered here has a static "create*ErrorResponse" method defined within this class.
 */
public class SimpleApiErrorCreators {
  private static final Logger LOGGER = LoggerFactory.getLogger(SimpleApiErrorCreators.class);

  private static final String SET_MESSAGE_NOT_FOUND_ERROR =
      "{} response does not support setting error messages but received: {}";

  public static Map<ApiKeys, ErrorResponseBuilder> getAllErrorResponses() {
    Map<ApiKeys, ErrorResponseBuilder> errorCreators = new HashMap<>();

<#list apis as api>
    errorCreators.put(ApiKeys.${api.apiKey.name()},
        (apiKey, request, errorCode, errorMessage) ->           create${api.methodName}ErrorResponse(
            errorCode, errorMessage));
</#list>

    return errorCreators;
  }
<#list apis as api>

  public static Optional<ApiMessage> create${api.methodName}ErrorResponse(short errorCode, String errorMessage) {
    ${api.simpleClassName} response = new ${api.simpleClassName}().setErrorCode(errorCode);
    if (errorMessage != null) {
<#if api.hasErrorMessage()>
      response.setErrorMessage(errorMessage);
<#else>
      // This error message will need to be logged out specially because there is no
      // error message field in this response.
      LOGGER.info(SET_MESSAGE_NOT_FOUND_ERROR, ApiKeys.${api.apiKey.name()}, errorMessage);
</#if>
    }
    return Optional.of(response);
  }
</#list>
}
