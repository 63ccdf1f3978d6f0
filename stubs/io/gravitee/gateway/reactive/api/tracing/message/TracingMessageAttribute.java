package io.gravitee.gateway.reactive.api.tracing.message;

/**
 * Stand-in for the gateway's API: the tracing attribute names of a message, as OpenTelemetry names them.
 */
public enum TracingMessageAttribute {
    MESSAGING_OPERATION_NAME("messaging.operation.name"),
    MESSAGING_OPERATION_TYPE("messaging.operation.type"),
    MESSAGING_SYSTEM("messaging.system"),
    MESSAGING_DESTINATION_NAME("messaging.destination.name"),
    MESSAGING_MESSAGE_ID("messaging.message.id"),
    SERVER_ADDRESS("server.address"),
    SERVER_PORT("server.port"),
    MESSAGING_MESSAGE_BODY_SIZE("messaging.message.body.size");

    private final String key;

    TracingMessageAttribute(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
