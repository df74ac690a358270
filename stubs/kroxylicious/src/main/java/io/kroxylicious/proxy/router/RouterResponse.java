// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.router;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public interface RouterResponse {

    default CompletionStage<RouterResponse> completed() {
        return CompletableFuture.completedFuture(this);
    }
}
