package io.confluent.gateway.common.schemavalidation;

public enum SubjectNameStrategy {
    /**
     * Each topic has its own subject associated with the topic name, for the message key and value.
     */
    TOPIC,

    /**
     * The subject name is derived from the record name.
     */
    RECORD,

    /**
     * The subject name is derived from both topic and record name: both are used as the subject name.
     */
    TOPIC_RECORD,

    /**
     * The "associated name" strategy.
     */
    ASSOCIATED;

    /**
     * The fallback is TOPIC, which gives each topic its own subjects for key and value.
     */
    public static final SubjectNameStrategy DEFAULT = TOPIC;
}
