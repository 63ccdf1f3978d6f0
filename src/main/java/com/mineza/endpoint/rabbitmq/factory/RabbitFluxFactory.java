/*
 * Creates reactor-rabbitmq Sender and Receiver objects on top of connection factories from
 * ConnectionFactoryBuilder. Senders are cached by the hash of both configurations and reused until
 * close() shuts them down. Each createReceiver call yields a new Receiver that is not held here,
 * so close() does not reach receivers. Every connection opened through either one gets a name with
 * a short random suffix.
 */
package com.mineza.endpoint.rabbitmq.factory;

import com.mineza.endpoint.rabbitmq.configuration.RabbitMQEndpointConnectorConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.RabbitMQEndpointConnectorSharedConfiguration;
import com.rabbitmq.client.ConnectionFactory;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import reactor.rabbitmq.RabbitFlux;
import reactor.rabbitmq.Receiver;
import reactor.rabbitmq.ReceiverOptions;
import reactor.rabbitmq.Sender;
import reactor.rabbitmq.SenderOptions;

/**
 * This class allows to build RabbitMQ producer and consumer
 */
public class RabbitFluxFactory implements AutoCloseable {

    private final ConnectionFactoryBuilder connectionFactoryBuilder = new ConnectionFactoryBuilder();

    /**
     * Senders are cached under Objects.hash(configuration, sharedConfiguration), the same key
     * scheme the connection factory cache uses.
     */
    private final Map<Integer, Sender> senders = new ConcurrentHashMap<>();

    @Override
    public void close() {
        senders.forEach((key, value) -> value.close());
        // Clearing after closing means a later createSender call builds a fresh Sender instead of
        // returning a closed one.
        senders.clear();
    }

    /**
     * Create RabbitMQ producer, cached per configuration
     *
     * @param configuration the endpoint connector configuration
     * @param sharedConfiguration the endpoint group configuration
     * @return the RabbitMQ producer
     */
    public Sender createSender(
        RabbitMQEndpointConnectorConfiguration configuration,
        RabbitMQEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        final int key = Objects.hash(configuration, sharedConfiguration);
        return senders.computeIfAbsent(
            key,
            k -> {
                // The connection supplier names each connection with the first dash-separated part
                // of a random UUID. For example, UUID 3f2a9c1e-7b4d-... gives
                // "gio-apim-producer-3f2a9c1e".
                final SenderOptions senderOptions = new SenderOptions()
                    .connectionFactory(connectionFactoryBuilder.build(configuration, sharedConfiguration))
                    .connectionSupplier(
                        cf -> cf.newConnection(
                            "gio-apim-producer-" + UUID.randomUUID().toString().split("-")[0]
                        )
                    );

                return RabbitFlux.createSender(senderOptions);
            }
        );
    }

    /**
     * Create RabbitMQ consumer
     *
     * @param configuration the endpoint connector configuration
     * @param sharedConfiguration the endpoint group configuration
     * @return the RabbitMQ consumer
     */
    public Receiver createReceiver(
        RabbitMQEndpointConnectorConfiguration configuration,
        RabbitMQEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        // The ConnectionFactory is still shared through the builder's cache, even though the
        // Receiver is not cached.
        final ConnectionFactory connectionFactory = connectionFactoryBuilder.build(configuration, sharedConfiguration);
        final ReceiverOptions options = new ReceiverOptions()
            .connectionFactory(connectionFactory)
            .connectionSupplier(
                cf -> cf.newConnection(
                    "gio-apim-consumer-" + UUID.randomUUID().toString().split("-")[0]
                )
            );

        return RabbitFlux.createReceiver(options);
    }
}
