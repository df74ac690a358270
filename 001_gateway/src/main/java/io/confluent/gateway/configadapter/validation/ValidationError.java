/*
 * Holds one immutable validation error made of a required message, an optional context label and a
 * severity that defaults to ERROR. It renders as a one-line bracketed string, which toString also
 * returns. Equality and hashing cover all three fields, so errors that differ only in severity are
 * distinct.
 */
package io.confluent.gateway.configadapter.validation;

import java.util.Objects;

import lombok.Getter;

// Represents a single validation error
@Getter
public class ValidationError {
    private final String message;
    private final String context;
    private final ErrorSeverity severity;

    public ValidationError(String message) {
        this(message, null, ErrorSeverity.ERROR);
    }

    public ValidationError(String message, String context) {
        this(message, context, ErrorSeverity.ERROR);
    }

    public ValidationError(String message, String context, ErrorSeverity severity) {
        this.message = Objects.requireNonNull(message, "Error message cannot be null");
        // Null context is allowed here, and getFormattedMessage treats a blank context the same as
        // null.
        this.context = context; // Context can be null
        this.severity = Objects.requireNonNull(severity, "Severity cannot be null");
    }

    public enum ErrorSeverity {
        WARNING,
        ERROR,
        CRITICAL
    }

    public String getFormattedMessage() {
        // For example, WARNING with context "  " and message "x" gives "[WARNING] x", while
        // context "port" gives "[WARNING] port: x".
        if (context != null && !context.trim().isEmpty()) {
            return String.format("[%s] %s: %s", severity, context, message);
        } else {
            return String.format("[%s] %s", severity, message);
        }
    }

    @Override
    public String toString() {
        return getFormattedMessage();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // base instance.
        if (obj == null || getClass() != obj.getClass()) return false;
        ValidationError that = (ValidationError) obj;
        return Objects.equals(message, that.message) &&
                Objects.equals(context, that.context) &&
                severity == that.severity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(message, context, severity);
    }
}
