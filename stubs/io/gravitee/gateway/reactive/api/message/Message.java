package io.gravitee.gateway.reactive.api.message;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;

import java.util.Map;

/**
 * Stand-in for the gateway's API: one message going through the gateway.
 */
public interface Message {
    String id();

    String correlationId();

    HttpHeaders headers();

    Buffer content();

    Map<String, Object> metadata();

    void ack();
}
