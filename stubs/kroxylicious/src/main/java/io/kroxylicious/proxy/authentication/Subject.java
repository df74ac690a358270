// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.authentication;

import java.util.List;
import java.util.Optional;

public final class Subject {

    private final List<Principal> principals;

    public Subject(Principal... principals) {
        this.principals = List.of(principals);
    }

    public <P extends Principal> Optional<P> uniquePrincipalOfType(Class<P> type) {
        List<P> matching = principals.stream().filter(type::isInstance).map(type::cast).toList();
        if (matching.size() > 1) {
            throw new IllegalStateException("Subject has " + matching.size() + " principals of type " + type.getSimpleName());
        }
        return matching.stream().findFirst();
    }
}
