package io.gravitee.gateway.reactive.api.tracing.message;

/**
 * Stand-in for the gateway's API: the kinds of messaging operation that a trace records.
 */
public enum TracingMessageOperationType {
    RECEIVE("receive");

    private final String value;

    TracingMessageOperationType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
