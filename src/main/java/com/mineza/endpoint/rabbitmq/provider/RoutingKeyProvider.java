/*
 * Resolves the RabbitMQ routing key for publishing or subscribing: a non-empty
 * "rabbitmq.routingKey" context attribute takes precedence over the producer or consumer routing
 * key from the shared configuration, and an exception is raised when neither supplies one.
 */
package com.mineza.endpoint.rabbitmq.provider;

import com.mineza.endpoint.rabbitmq.configuration.RabbitMQEndpointConnectorSharedConfiguration;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class RoutingKeyProvider {

    public String getRoutingKeyForPublish(
        HttpExecutionContext ctx,
        RabbitMQEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        String routingKeyFromConfig = sharedConfiguration.getProducer().getRoutingKey();
        return getRoutingKey(ctx, routingKeyFromConfig);
    }

    public String getRoutingKeyForSubscribe(
        HttpExecutionContext ctx,
        RabbitMQEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        String routingKeyFromConfig = sharedConfiguration.getConsumer().getRoutingKey();
        return getRoutingKey(ctx, routingKeyFromConfig);
    }

    private String getRoutingKey(HttpExecutionContext ctx, String routingKeyFromConfig) {
        // An empty attribute counts as unset, so a value of "" in the context still yields the
        // configured key.
        String routingKey = ctx.getAttribute("rabbitmq.routingKey");
        if (routingKey == null || routingKey.isEmpty()) {
            routingKey = routingKeyFromConfig;
        }
        // An empty configured key passes this check and is returned.
        if (routingKey == null) {
            throw new IllegalStateException("RabbitMQ routingKey could not be loaded from Configuration or Context.");
        } else {
            return routingKey;
        }
    }
}
