// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.filter;

import java.util.concurrent.CompletionStage;

import io.kroxylicious.kafka.common.message.DescribeUserScramCredentialsRequestData;
import io.kroxylicious.kafka.common.message.RequestHeaderData;

public interface DescribeUserScramCredentialsRequestFilter extends Filter {

    CompletionStage<RequestFilterResult> onDescribeUserScramCredentialsRequest(short apiVersion, RequestHeaderData header, DescribeUserScramCredentialsRequestData request, FilterContext context);
}
