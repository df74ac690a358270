// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.filter;

import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.filter.filterresultbuilder.CloseOrTerminalStage;
import io.kroxylicious.proxy.filter.filterresultbuilder.TerminalStage;

public interface RequestFilterResultBuilder extends CloseOrTerminalStage<RequestFilterResult> {

    CloseOrTerminalStage<RequestFilterResult> shortCircuitResponse(ApiMessage response);

    TerminalStage<RequestFilterResult> drop();
}
