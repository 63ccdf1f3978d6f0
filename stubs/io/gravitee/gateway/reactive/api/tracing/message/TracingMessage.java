package io.gravitee.gateway.reactive.api.tracing.message;

import io.gravitee.gateway.reactive.api.context.http.HttpMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;

import java.util.function.BiConsumer;

/**
 * Stand-in for the gateway's API: a message that carries a tracing span, whose context it hands to an
 * injector as name and value pairs.
 */
public interface TracingMessage extends Message {
    void injectSpanContext(HttpMessageExecutionContext ctx, BiConsumer<String, String> injector);
}
