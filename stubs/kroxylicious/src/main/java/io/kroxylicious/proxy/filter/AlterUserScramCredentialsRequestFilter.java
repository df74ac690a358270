// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.filter;

import java.util.concurrent.CompletionStage;

import io.kroxylicious.kafka.common.message.AlterUserScramCredentialsRequestData;
import io.kroxylicious.kafka.common.message.RequestHeaderData;

public interface AlterUserScramCredentialsRequestFilter extends Filter {

    CompletionStage<RequestFilterResult> onAlterUserScramCredentialsRequest(short apiVersion, RequestHeaderData header, AlterUserScramCredentialsRequestData request, FilterContext context);
}
