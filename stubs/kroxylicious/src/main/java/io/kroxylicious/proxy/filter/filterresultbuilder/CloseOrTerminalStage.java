// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.filter.filterresultbuilder;

public interface CloseOrTerminalStage<R> extends TerminalStage<R> {

    TerminalStage<R> withCloseConnection();
}
