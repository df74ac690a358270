package io.confluent.gateway.router.dynamic.dispatch;

/**
 * Stable {@code reason} codes for reject and audit paths.
 */
public final class Reasons {

    /** The api key is not advertised. */
    public static final String UNADVERTISED_API = "unadvertised-api";

    /** The request arrived on a bootstrap connection. */
    public static final String BOOTSTRAP_CONNECTION = "bootstrap-connection";

    /** The request was offered a non-consumer replica. */
    public static final String NON_CONSUMER_REPLICA = "non-consumer-replica";

    /** A key type the implementation does not handle. */
    public static final String UNSUPPORTED_KEY_TYPE = "unsupported-key-type";

    /** The request carries a transactional id. */
    public static final String TRANSACTIONAL_ID = "transactional-id";

    /** The request spanned multiple clusters. */
    public static final String CROSS_CLUSTER_OWNERSHIP = "cross-cluster-ownership";

    /** A topic could not be resolved to a route. */
    public static final String UNRESOLVABLE_TOPIC = "unresolvable-topic";

    /**
     * Constants only. The codes go to the reject meter and to the reason log key, so changing a
     * value changes what is recorded for that outcome.
     */
    private Reasons() {}
}
