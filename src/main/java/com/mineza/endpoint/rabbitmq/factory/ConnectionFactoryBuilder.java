/*
 * Builds RabbitMQ client ConnectionFactory instances from an endpoint configuration and its shared
 * group configuration, and caches one for each pair of configurations. Host, port, vhost and
 * credentials come from the two configurations. TLS is applied only when SSLContextFactory returns
 * a context for the shared security settings.
 */
package com.mineza.endpoint.rabbitmq.factory;

import com.mineza.endpoint.rabbitmq.configuration.RabbitMQEndpointConnectorConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.RabbitMQEndpointConnectorSharedConfiguration;
import com.rabbitmq.client.ConnectionFactory;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class ConnectionFactoryBuilder {

    /**
     * Cache keyed by Objects.hash of both configuration objects. As a ConcurrentHashMap, its
     * computeIfAbsent runs the factory-building lambda at most once per key, even with concurrent
     * build calls.
     */
    private final Map<Integer, ConnectionFactory> connectionFactories = new ConcurrentHashMap<>();

    private final SSLContextFactory sslContextFactory = new SSLContextFactory();

    public ConnectionFactory build(
        RabbitMQEndpointConnectorConfiguration configuration,
        RabbitMQEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        final int key = Objects.hash(configuration, sharedConfiguration);
        return connectionFactories.computeIfAbsent(
            key,
            k -> {
                Optional<SSLContext> sslContext = sslContextFactory.createContext(sharedConfiguration.getSecurity());

                final ConnectionFactory connectionFactory = connectionFactory(configuration, sharedConfiguration);

                // With a context, TLS is set on the factory, and hostname verification is turned
                // on only if the shared SSL settings ask for it. Without one, a plain factory
                // built from the same settings is returned.
                if (sslContext.isPresent()) {
                    connectionFactory.useSslProtocol(sslContext.get());
                    if (sharedConfiguration.getSecurity().getSsl().isHostnameVerifier()) {
                        connectionFactory.enableHostnameVerification();
                    }
                    return connectionFactory;
                }

                return connectionFactory(configuration, sharedConfiguration);
            }
        );
    }

    private static ConnectionFactory connectionFactory(
        RabbitMQEndpointConnectorConfiguration configuration,
        RabbitMQEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        final ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.useNio();
        connectionFactory.setHost(configuration.getServerHost());
        connectionFactory.setPort(configuration.getServerPort());
        // A null vhost falls back to the default virtual host "/".
        connectionFactory.setVirtualHost(configuration.getVhost() != null ? configuration.getVhost() : "/");
        connectionFactory.setUsername(sharedConfiguration.getSecurity().getAuth().getUsername());
        connectionFactory.setPassword(sharedConfiguration.getSecurity().getAuth().getPassword());
        return connectionFactory;
    }
}
