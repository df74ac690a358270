// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.filter.filterresultbuilder;

import java.util.concurrent.CompletionStage;

public interface TerminalStage<R> {

    R build();

    CompletionStage<R> completed();
}
