package io.confluent.gateway.router.dynamic.dispatch;

/**
 * Structured-logging key names shared across dispatch components.
 */
public final class LogKeys {

    /** The downstream session id. */
    public static final String SESSION_ID = "sessionId";

    /** The Kafka api key of the exchange. */
    public static final String API_KEY = "apiKey";

    /** The api version of the exchange. */
    public static final String API_VERSION = "apiVersion";

    /** The route this exchange was pinned or bound to. */
    public static final String KRX_ROUTE = "krxRoute";

    /** The {@link Reasons} code explaining a reject outcome. */
    public static final String REASON = "reason";

    /**
     * Constants only. Changing a value renames that key on every log event that uses it.
     */
    private LogKeys() {}
}
