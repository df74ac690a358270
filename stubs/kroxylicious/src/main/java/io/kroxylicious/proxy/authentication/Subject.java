// Stands in for the proxy host's API (the host is not served): written from the project's callers.
package io.kroxylicious.proxy.authentication;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class Subject {

    private final Set<Principal> principals;

    public Subject(Principal... principals) {
        this.principals = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(principals)));
    }

    public Set<Principal> principals() {
        return principals;
    }

    public <P extends Principal> Optional<P> uniquePrincipalOfType(Class<P> type) {
        List<P> matching = principals.stream().filter(type::isInstance).map(type::cast).toList();
        if (matching.size() > 1) {
            throw new IllegalStateException("Subject has " + matching.size() + " principals of type " + type.getSimpleName());
        }
        return matching.stream().findFirst();
    }
}
