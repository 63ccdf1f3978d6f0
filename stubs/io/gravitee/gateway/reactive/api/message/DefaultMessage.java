package io.gravitee.gateway.reactive.api.message;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Stand-in for the gateway's API: a message built field by field; acking it runs its ack runnable.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class DefaultMessage implements Message {

    private String id;
    private String correlationId;
    private Buffer content;
    private HttpHeaders headers;
    private Map<String, Object> metadata;
    private Runnable ackRunnable;
    private Map<String, String> tracingAttributes;

    @Override
    public void ack() {
        if (ackRunnable != null) {
            ackRunnable.run();
        }
    }
}
