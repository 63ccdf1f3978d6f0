package com.mineza.endpoint.rabbitmq.example;

import com.mineza.endpoint.rabbitmq.RabbitMQEndpointConnector;
import com.mineza.endpoint.rabbitmq.configuration.ConsumerConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.ExchangeConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.ProducerConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.RabbitMQEndpointConnectorConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.RabbitMQEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.security.AuthConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.security.SecurityConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.security.SslConfiguration;

import io.gravitee.definition.model.v4.ssl.pem.PEMKeyStore;
import io.gravitee.definition.model.v4.ssl.pem.PEMTrustStore;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.http.HttpMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.DefaultMessage;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.qos.Qos;
import io.gravitee.gateway.reactive.api.qos.QosCapability;
import io.gravitee.gateway.reactive.api.qos.QosRequirement;
import io.reactivex.rxjava3.core.Flowable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Plays the gateway's part, and no more. Arguments: the QoS (NONE, AUTO or AUTO,MANUAL_ACK), then
 * "--tls" to connect on port 5671 with the CA and client certificate that .ci/broker makes in
 * TLS_DIR, then the messages to publish. The exchange and routing key are the system properties
 * "exchange" and "routingKey", amq.topic and "example" by default. It subscribes a new client,
 * publishes the messages, prints and acks each one received, and stops the connector.
 */
public class GatewayExample {

    public static void main(String[] args) {
        final List<String> arguments = new ArrayList<>(List.of(args));
        final String[] qos = arguments.remove(0).split(",");
        final boolean tls = arguments.remove("--tls");
        final String tlsDir = System.getenv().getOrDefault("TLS_DIR", "/var/tmp/rabbitmq-endpoint-tls");
        final ExchangeConfiguration exchange = new ExchangeConfiguration(System.getProperty("exchange", "amq.topic"));
        final String routingKey = System.getProperty("routingKey", "example");

        final SecurityConfiguration security = SecurityConfiguration
            .builder()
            .sslEnabled(tls)
            .ssl(
                SslConfiguration
                    .builder()
                    .trustStore(new PEMTrustStore(tlsDir + "/ca.pem", null))
                    .keyStore(new PEMKeyStore(tlsDir + "/client.pem", tlsDir + "/client.key", null, null))
                    .hostnameVerifier(true)
                    .build()
            )
            .auth(new AuthConfiguration("guest", "guest"))
            .build();
        final RabbitMQEndpointConnector connector = new RabbitMQEndpointConnector(
            RabbitMQEndpointConnectorConfiguration.builder().serverHost("localhost").serverPort(tls ? 5671 : 5672).build(),
            new RabbitMQEndpointConnectorSharedConfiguration(
                security,
                new ProducerConfiguration(exchange, routingKey),
                new ConsumerConfiguration(exchange, routingKey)
            )
        );

        final HttpMessageExecutionContext subscription = new HttpMessageExecutionContext();
        subscription.setClientIdentifier("gateway-example-" + UUID.randomUUID());
        subscription.setQosRequirement(
            QosRequirement
                .builder()
                .qos(Qos.valueOf(qos[0]))
                .capabilities(Arrays.stream(qos).skip(1).map(QosCapability::valueOf).collect(Collectors.toSet()))
                .build()
        );
        connector.subscribe(subscription).blockingAwait();

        final HttpMessageExecutionContext request = new HttpMessageExecutionContext();
        final List<Message> messages = new ArrayList<>();
        for (String text : arguments) {
            final String id = "message-" + (messages.size() + 1);
            messages.add(
                DefaultMessage
                    .builder()
                    .id(id)
                    .correlationId("example")
                    .content(Buffer.buffer(text.getBytes(StandardCharsets.UTF_8)))
                    .headers(HttpHeaders.create().add("Content-Type", "text/plain").add("example-header", "example"))
                    .ackRunnable(() -> System.out.println("confirmed " + id))
                    .build()
            );
        }
        request.setRequestMessages(Flowable.fromIterable(messages));
        connector.publish(request).blockingAwait();

        subscription
            .getResponseMessages()
            .doOnNext(message -> {
                final Map<String, String> headers = new LinkedHashMap<>();
                message.headers().forEach(header -> headers.put(header.getKey(), header.getValue()));
                System.out.printf(
                    "received id=%s content=%s headers=%s metadata=%s%n",
                    message.id(),
                    new String(message.content().getBytes(), StandardCharsets.UTF_8),
                    headers,
                    message.metadata()
                );
                message.ack();
            })
            .take(messages.size())
            .timeout(10, TimeUnit.SECONDS)
            .blockingSubscribe();
        connector.stop();
    }
}
