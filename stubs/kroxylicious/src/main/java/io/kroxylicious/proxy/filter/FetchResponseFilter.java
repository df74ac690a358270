// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.filter;

import java.util.concurrent.CompletionStage;

import io.kroxylicious.kafka.common.message.FetchResponseData;
import io.kroxylicious.kafka.common.message.ResponseHeaderData;

public interface FetchResponseFilter extends Filter {

    CompletionStage<ResponseFilterResult> onFetchResponse(short apiVersion, ResponseHeaderData header, FetchResponseData response, FilterContext context);
}
