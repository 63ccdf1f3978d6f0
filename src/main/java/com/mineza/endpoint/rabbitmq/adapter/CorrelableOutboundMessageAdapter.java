/*
 * Turns a gateway message into a RabbitMQ outbound message bound for one fixed exchange and
 * routing key. Its headers, trace context, content type, correlation id and id are copied into
 * AMQP properties, and the original message stays attached for correlation.
 */
package com.mineza.endpoint.rabbitmq.adapter;

import com.rabbitmq.client.AMQP;

import io.gravitee.gateway.reactive.api.context.http.HttpMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.tracing.message.TracingMessage;

import java.util.HashMap;

import reactor.rabbitmq.CorrelableOutboundMessage;

public class CorrelableOutboundMessageAdapter {

    private final String exchangeName;
    private final String routingKey;
    /**
     * Shared by every transform call; each call sets the same four properties again before
     * building.
     */
    private final AMQP.BasicProperties.Builder basicPropertiesBuilder;

    public CorrelableOutboundMessageAdapter(
        final String exchangeName,
        final String routingKey
    ) {
        basicPropertiesBuilder = new AMQP.BasicProperties.Builder();
        this.exchangeName = exchangeName;
        this.routingKey = routingKey;
    }

    public CorrelableOutboundMessage<Message> transform(
        final HttpMessageExecutionContext ctx,
        final Message message
    ) {
        final HashMap<String, Object> headers = new HashMap<>();
        // Only one value per header name survives in this map.
        message.headers().iterator().forEachRemaining(header -> headers.put(header.getKey(), header.getValue()));

        if (message instanceof TracingMessage tracingMessage) {
            // Runs after the copy, so an injected trace key replaces a copied header of the same
            // name.
            tracingMessage.injectSpanContext(ctx, headers::put);
        }

        final AMQP.BasicProperties properties = basicPropertiesBuilder
            .contentType(message.headers().get("Content-Type"))
            .correlationId(message.correlationId())
            .headers(headers)
            .messageId(message.id())
            .build();

        // A null content still yields a non-null byte array for the body.
        final byte[] content = message.content() != null ? message.content().getBytes() : "".getBytes();

        return new CorrelableOutboundMessage<>(exchangeName, routingKey, properties, content, message);
    }
}
