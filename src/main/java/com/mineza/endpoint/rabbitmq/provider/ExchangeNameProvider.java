/*
 * Resolves the RabbitMQ exchange name for publishing or subscribing: a non-empty
 * "rabbitmq.exchange" attribute on the request context overrides the producer or consumer exchange
 * name from the shared configuration, and an exception is raised when neither yields a value.
 */
package com.mineza.endpoint.rabbitmq.provider;

import com.mineza.endpoint.rabbitmq.configuration.RabbitMQEndpointConnectorSharedConfiguration;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class ExchangeNameProvider {

    public String getExchangeNameForPublish(
        HttpExecutionContext ctx,
        RabbitMQEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        String exchangeNameFromConfig = sharedConfiguration.getProducer().getExchange().getName();
        return getExchangeName(ctx, exchangeNameFromConfig);
    }

    public String getExchangeNameForSubscribe(
        HttpExecutionContext ctx,
        RabbitMQEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        String exchangeNameFromConfig = sharedConfiguration.getConsumer().getExchange().getName();
        return getExchangeName(ctx, exchangeNameFromConfig);
    }

    private String getExchangeName(HttpExecutionContext ctx, String exchangeNameFromConfig) {
        // Example: context "orders" with config "events" gives "orders"; a missing or empty
        // attribute falls back to "events".
        String exchangeName = ctx.getAttribute("rabbitmq.exchange");
        if (exchangeName == null || exchangeName.isEmpty()) {
            exchangeName = exchangeNameFromConfig;
        }
        // Only null fails here; an empty configured name passes this check and is returned
        // unchanged.
        if (exchangeName == null) {
            throw new IllegalStateException("RabbitMQ exchange could not be loaded from Configuration or Context.");
        } else {
            return exchangeName;
        }
    }
}
