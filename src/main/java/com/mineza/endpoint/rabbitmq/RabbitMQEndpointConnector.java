package com.mineza.endpoint.rabbitmq;

import com.mineza.endpoint.rabbitmq.adapter.CorrelableOutboundMessageAdapter;
import com.mineza.endpoint.rabbitmq.adapter.MessageAdapter;
import com.mineza.endpoint.rabbitmq.configuration.RabbitMQEndpointConnectorConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.RabbitMQEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.rabbitmq.factory.RabbitFluxFactory;
import com.mineza.endpoint.rabbitmq.provider.ExchangeNameProvider;
import com.mineza.endpoint.rabbitmq.provider.RoutingKeyProvider;
import com.mineza.endpoint.rabbitmq.qos.QosStrategy;
import com.mineza.endpoint.rabbitmq.qos.QosStrategyFactory;
import com.mineza.endpoint.rabbitmq.qos.QueueProperties;
import com.mineza.endpoint.rabbitmq.qos.impl.DefaultQosStrategyFactory;

import io.gravitee.gateway.reactive.api.context.http.HttpMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Completable;

import lombok.RequiredArgsConstructor;

import reactor.adapter.rxjava.RxJava3Adapter;
import reactor.rabbitmq.BindingSpecification;
import reactor.rabbitmq.QueueSpecification;
import reactor.rabbitmq.Sender;

/**
 * The endpoint's start: the gateway creates it from both configurations, then hands it the
 * context of each request to publish, or of each subscription to consume.
 */
@RequiredArgsConstructor
public class RabbitMQEndpointConnector {

    private final RabbitMQEndpointConnectorConfiguration configuration;
    private final RabbitMQEndpointConnectorSharedConfiguration sharedConfiguration;

    private final RabbitFluxFactory rabbitFluxFactory = new RabbitFluxFactory();
    private final QosStrategyFactory qosStrategyFactory = new DefaultQosStrategyFactory();
    private final ExchangeNameProvider exchangeNameProvider = new ExchangeNameProvider();
    private final RoutingKeyProvider routingKeyProvider = new RoutingKeyProvider();

    /**
     * Sends every message of the request with publisher confirms. Each original message is acked
     * once the broker confirms it; a message the broker refuses ends the publish in an error.
     */
    public Completable publish(HttpMessageExecutionContext ctx) {
        return Completable.defer(() -> {
            final CorrelableOutboundMessageAdapter adapter = new CorrelableOutboundMessageAdapter(
                exchangeNameProvider.getExchangeNameForPublish(ctx, sharedConfiguration),
                routingKeyProvider.getRoutingKeyForPublish(ctx, sharedConfiguration)
            );
            final Sender sender = rabbitFluxFactory.createSender(configuration, sharedConfiguration);

            return RxJava3Adapter
                .fluxToFlowable(
                    sender.sendWithTypedPublishConfirms(
                        RxJava3Adapter.flowableToFlux(ctx.getRequestMessages().map(message -> adapter.transform(ctx, message)))
                    )
                )
                .concatMapCompletable(result -> {
                    final Message message = result.getOutboundMessage().getCorrelationMetadata();
                    if (!result.isAck()) {
                        return Completable.error(new IllegalStateException("RabbitMQ refused message " + message.id()));
                    }
                    message.ack();
                    return Completable.complete();
                });
        });
    }

    /**
     * Declares the client's queue and binds it to the exchange with the routing key, then sets the
     * response's messages to what the QoS strategy receives from it. The strategy, and so its
     * receiver, is closed when those messages end, fail or are cancelled.
     */
    public Completable subscribe(HttpMessageExecutionContext ctx) {
        return Completable.defer(() -> {
            final String exchange = exchangeNameProvider.getExchangeNameForSubscribe(ctx, sharedConfiguration);
            final String routingKey = routingKeyProvider.getRoutingKeyForSubscribe(ctx, sharedConfiguration);
            final QosStrategy qosStrategy = qosStrategyFactory.createQosStrategy(
                rabbitFluxFactory.createReceiver(configuration, sharedConfiguration),
                ctx.getQosRequirement()
            );
            final QueueProperties queueProperties = qosStrategy.queueProperties();
            final String queue = ctx.getClientIdentifier();
            final Sender sender = rabbitFluxFactory.createSender(configuration, sharedConfiguration);
            final MessageAdapter messageAdapter = new MessageAdapter(ctx, configuration, qosStrategy);

            return RxJava3Adapter
                .monoToCompletable(
                    sender
                        .declareQueue(
                            QueueSpecification
                                .queue(queue)
                                .durable(queueProperties.isDurable())
                                .autoDelete(queueProperties.isAutoDelete())
                        )
                        .then(sender.bindQueue(BindingSpecification.binding(exchange, routingKey, queue)))
                )
                .doOnError(error -> qosStrategy.close())
                .doOnComplete(() ->
                    ctx.setResponseMessages(qosStrategy.receive(queue).map(messageAdapter::transform).doFinally(qosStrategy::close))
                );
        });
    }

    /**
     * Closes the cached senders; a later publish or subscribe opens new ones.
     */
    public void stop() {
        rabbitFluxFactory.close();
    }
}
