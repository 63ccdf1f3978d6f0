/*
 * Drives RabbitMQEndpointConnector end to end against a live broker: the helpers build connectors,
 * subscribe a client, publish messages and read them back from the subscription's response
 * messages. Each test then checks what arrives (content, headers, metadata, tracing attributes) or
 * which error a bad setup gives. A test must subscribe before it publishes, because only subscribe
 * declares the client's queue and binds it. The state a test owns is its unique routing key and
 * client, the connectors stopped after it, and a counter that message acks increment. Some checks
 * open their own client connection or run rabbitmqctl to look at the broker directly.
 */
package com.mineza.endpoint.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.endpoint.rabbitmq.configuration.ConsumerConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.ExchangeConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.ProducerConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.RabbitMQEndpointConnectorConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.RabbitMQEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.security.AuthConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.security.SecurityConfiguration;
import com.mineza.endpoint.rabbitmq.factory.SSLContextFactoryTest;
import com.rabbitmq.client.AuthenticationFailureException;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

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
import io.gravitee.gateway.reactive.api.tracing.message.TracingMessage;
import io.reactivex.rxjava3.core.Flowable;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs each job against the broker that .ci/broker starts on localhost. Every test routes with a
 * routing key of its own, so queues left by earlier runs get none of its messages.
 */
public class RabbitMQEndpointConnectorTest {

    /**
     * JUnit 5 makes a new instance for each test method by default, so every test gets a fresh
     * key, client, connector list and counter.
     */
    private final String routingKey = "test-" + UUID.randomUUID();
    /**
     * The connector uses the client identifier as the queue name, so this is also the name of the
     * queue the test's subscriptions declare and consume.
     */
    private final String client = "client-" + UUID.randomUUID();
    /**
     * Every connector the helpers build is added here, including those a test expects to fail, so
     * that each one's senders are closed afterwards.
     */
    private final List<RabbitMQEndpointConnector> connectors = new ArrayList<>();
    /**
     * Counts confirmed publishes: each message built by message() increments it from its ack
     * runnable, and publish acks a message only once the broker confirms it.
     */
    private final AtomicInteger confirmed = new AtomicInteger();

    @AfterEach
    void stopConnectors() {
        // stop closes each connector's cached senders, so producer connections opened by one test
        // do not stay open on the broker into the next.
        connectors.forEach(RabbitMQEndpointConnector::stop);
    }

    /**
     * Public and static so SSLContextFactoryTest can reuse it; the one ExchangeConfiguration goes
     * to both producer and consumer, so both directions use the same exchange and routing key.
     */
    public static RabbitMQEndpointConnectorSharedConfiguration shared(
        SecurityConfiguration security,
        String exchange,
        String routingKey
    ) {
        final ExchangeConfiguration exchangeConfiguration = new ExchangeConfiguration(exchange);
        return new RabbitMQEndpointConnectorSharedConfiguration(
            security,
            new ProducerConfiguration(exchangeConfiguration, routingKey),
            new ConsumerConfiguration(exchangeConfiguration, routingKey)
        );
    }

    /**
     * Always connects to localhost; only the port and security change between callers, 5672 for
     * plain connections and 5671 for TLS.
     */
    private RabbitMQEndpointConnector connector(int port, SecurityConfiguration security, String exchange, String routingKey) {
        final RabbitMQEndpointConnector connector = new RabbitMQEndpointConnector(
            RabbitMQEndpointConnectorConfiguration.builder().serverHost("localhost").serverPort(port).build(),
            shared(security, exchange, routingKey)
        );
        connectors.add(connector);
        return connector;
    }

    private RabbitMQEndpointConnector connector(String exchange, String routingKey) {
        // The builder leaves sslEnabled false, so this is a plain AMQP login with the guest
        // account.
        final SecurityConfiguration security = SecurityConfiguration.builder().auth(new AuthConfiguration("guest", "guest")).build();
        return connector(5672, security, exchange, routingKey);
    }

    private RabbitMQEndpointConnector connector() {
        // amq.topic is a built-in broker exchange, so no test has to declare one; the per-test
        // routing key keeps the routes of separate tests apart.
        return connector("amq.topic", routingKey);
    }

    /**
     * blockingAwait returns once the queue is declared and bound, which is when the connector sets
     * the context's response messages; an error from subscribe is rethrown from here.
     */
    private static HttpMessageExecutionContext subscribe(
        RabbitMQEndpointConnector connector,
        String client,
        Qos qos,
        QosCapability... capabilities
    ) {
        final HttpMessageExecutionContext ctx = new HttpMessageExecutionContext();
        ctx.setClientIdentifier(client);
        // Set.of takes the varargs as they are: none gives an empty capability set, and a repeated
        // capability would throw.
        ctx.setQosRequirement(QosRequirement.builder().qos(qos).capabilities(Set.of(capabilities)).build());
        connector.subscribe(ctx).blockingAwait();
        return ctx;
    }

    /**
     * A null content gives a message without a buffer, which the first test uses to check an empty
     * body; the x-test header repeats the id so headers can be matched after delivery.
     */
    private Message message(String id, String content) {
        return DefaultMessage
            .builder()
            .id(id)
            .correlationId("correlation-" + id)
            .content(content != null ? Buffer.buffer(content.getBytes(StandardCharsets.UTF_8)) : null)
            .headers(HttpHeaders.create().add("Content-Type", "text/plain").add("x-test", id))
            .ackRunnable(confirmed::incrementAndGet)
            .build();
    }

    private static void publish(RabbitMQEndpointConnector connector, Message... messages) {
        final HttpMessageExecutionContext ctx = new HttpMessageExecutionContext();
        ctx.setRequestMessages(Flowable.fromArray(messages));
        // blockingAwait rethrows the publish error, wrapping a checked exception in a
        // RuntimeException, which is how tests see refused messages and failed logins.
        connector.publish(ctx).blockingAwait();
    }

    /**
     * take(count) ends the subscription after count messages, and that cancellation runs the
     * connector's doFinally, closing the QoS strategy and its receiver; the timeout fails the call
     * if fewer than count arrive within 10 seconds.
     */
    private static List<Message> receive(HttpMessageExecutionContext ctx, int count, boolean ack) {
        return ctx
            .getResponseMessages()
            .doOnNext(message -> {
                // Acks come only when asked for, so tests with MANUAL_ACK can leave some messages
                // unacked on purpose.
                if (ack) {
                    message.ack();
                }
            })
            .take(count)
            .timeout(10, TimeUnit.SECONDS)
            .toList()
            .blockingGet();
    }

    private static String content(Message message) {
        return new String(message.content().getBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void publishedMessagesArriveWithTheirPropertiesAndAutoQosAcksThemOnDelivery() {
        final RabbitMQEndpointConnector connector = connector();
        // Subscribing first binds the queue before anything is published; a message sent to
        // amq.topic with no matching binding would be dropped by the broker and never reach this
        // client.
        final HttpMessageExecutionContext subscription = subscribe(connector, client, Qos.AUTO);

        publish(connector, message("1", "first"), message("2", null));
        // Both publishes were confirmed by the time blockingAwait returned, so the counter stands
        // at 2, one for each message.
        assertEquals(2, confirmed.get());

        final List<Message> received = receive(subscription, 2, false);
        final Message first = received.get(0);
        assertEquals("first", content(first));
        // The message published with null content arrives with an empty body, not without one.
        assertEquals("", content(received.get(1)));
        assertEquals("1", first.id());
        assertEquals("correlation-1", first.correlationId());
        assertEquals("text/plain", first.headers().get("Content-Type"));
        assertEquals("1", first.headers().get("x-test"));
        assertEquals("amq.topic", first.metadata().get("exchange"));
        assertEquals(routingKey, first.metadata().get("routingKey"));
        // Delivery tags count from 1 on each channel, so the first message of this subscription
        // has tag 1.
        assertEquals(1L, first.metadata().get("deliveryTag"));
        assertFalse(first.metadata().containsKey("appId"));

        // Without MANUAL_ACK both were acked on delivery, so the next subscription gets only new ones.
        publish(connector, message("3", "third"));
        // The first subscription ended when receive took its two messages, yet message 3 still
        // reached the queue: under AUTO the queue outlives its subscription.
        assertEquals("3", receive(subscribe(connector, client, Qos.AUTO), 1, false).get(0).id());
    }

    @Test
    void noneQosConsumesATemporaryQueueThatGoesWithTheSubscription() throws Exception {
        final RabbitMQEndpointConnector connector = connector();
        // Under NONE the queue is meant to last only as long as this subscription.
        final HttpMessageExecutionContext subscription = subscribe(connector, client, Qos.NONE);

        publish(connector, message("1", "only"));
        assertEquals("only", content(receive(subscription, 1, false).get(0)));

        // A default ConnectionFactory connects to localhost:5672 as guest, the same broker the
        // connectors use.
        try (Connection connection = new ConnectionFactory().newConnection()) {
            // queueDeclarePassive fails with an IOException when the queue does not exist, which
            // shows the queue went away once receive ended the subscription.
            assertThrows(IOException.class, () -> connection.createChannel().queueDeclarePassive(client));
        }
    }

    @Test
    void manualAckRedeliversOnlyTheUnackedMessagesToTheSameClient() {
        final RabbitMQEndpointConnector connector = connector();
        final HttpMessageExecutionContext subscription = subscribe(connector, client, Qos.AUTO, QosCapability.MANUAL_ACK);

        publish(connector, message("1", "acked"), message("2", "unacked"));
        // Only message 1 is acked; take then ends the subscription, leaving message 2 unacked.
        final List<Message> received = receive(subscription, 1, true);
        assertEquals("1", received.get(0).id());

        // The new subscription on the same client queue receives 2 first, because 1 was acked and
        // 2 was not.
        final List<Message> redelivered = receive(subscribe(connector, client, Qos.AUTO, QosCapability.MANUAL_ACK), 1, true);
        assertEquals("2", redelivered.get(0).id());
    }

    @Test
    void aPublishTheBrokerRefusesEndsInAnErrorWithNoAck() {
        // The exchange name is random, so it does not exist on the broker and the broker cannot
        // accept the publish.
        final RabbitMQEndpointConnector connector = connector("missing-" + UUID.randomUUID(), routingKey);

        assertThrows(RuntimeException.class, () -> publish(connector, message("1", "refused")));
        // No message was confirmed, so no ack ran and the counter stays 0.
        assertEquals(0, confirmed.get());
    }

    @Test
    void contextAttributesWinOverConfigurationWhichIsNeededWithoutThem() {
        // The configuration points to amq.direct with the key "configured", so a message can only
        // arrive through the attributes set below.
        final RabbitMQEndpointConnector connector = connector("amq.direct", "configured");
        final HttpMessageExecutionContext subscription = new HttpMessageExecutionContext();
        final HttpMessageExecutionContext request = new HttpMessageExecutionContext();
        for (HttpMessageExecutionContext ctx : List.of(subscription, request)) {
            ctx.setAttribute("rabbitmq.exchange", "amq.topic");
            ctx.setAttribute("rabbitmq.routingKey", routingKey);
        }
        subscription.setClientIdentifier(client);
        // No capabilities are given here, unlike the subscribe helper, which passes an empty set.
        subscription.setQosRequirement(QosRequirement.builder().qos(Qos.NONE).build());
        connector.subscribe(subscription).blockingAwait();
        request.setRequestMessages(Flowable.just(message("1", "routed")));
        connector.publish(request).blockingAwait();

        final Message received = receive(subscription, 1, false).get(0);
        // The metadata shows amq.topic, the exchange named in the attributes, not amq.direct from
        // the configuration.
        assertEquals("amq.topic", received.metadata().get("exchange"));
        assertEquals(routingKey, received.metadata().get("routingKey"));

        // With no exchange in either the configuration or the context, both directions are
        // expected to fail with IllegalStateException, as is a publish with no routing key.
        final RabbitMQEndpointConnector noExchange = connector(null, routingKey);
        assertThrows(IllegalStateException.class, () -> publish(noExchange, message("2", "lost")));
        assertThrows(IllegalStateException.class, () -> subscribe(noExchange, client, Qos.NONE));
        assertThrows(IllegalStateException.class, () -> publish(connector("amq.topic", null), message("3", "lost")));
    }

    @Test
    void aContextThatSubscribesAndPublishesUsesEachDirectionsOwnConfiguration() {
        final SecurityConfiguration security = SecurityConfiguration.builder().auth(new AuthConfiguration("guest", "guest")).build();
        // Producer and consumer are configured differently here: amq.direct with the test's key
        // for publishing, amq.topic with a key prefixed by "consumed-" for consuming.
        final RabbitMQEndpointConnector twoWay = new RabbitMQEndpointConnector(
            RabbitMQEndpointConnectorConfiguration.builder().serverHost("localhost").serverPort(5672).build(),
            new RabbitMQEndpointConnectorSharedConfiguration(
                security,
                new ProducerConfiguration(new ExchangeConfiguration("amq.direct"), routingKey),
                new ConsumerConfiguration(new ExchangeConfiguration("amq.topic"), "consumed-" + routingKey)
            )
        );
        connectors.add(twoWay);
        // A separate connector binds this client's queue to amq.direct with the producer's key, so
        // it receives whatever twoWay publishes.
        final HttpMessageExecutionContext producerSide = subscribe(connector("amq.direct", routingKey), client, Qos.NONE);

        // A client name of its own gives twoWay a second queue, bound through the consumer
        // configuration.
        final HttpMessageExecutionContext ctx = subscribe(twoWay, "two-way-" + client, Qos.NONE);
        ctx.setRequestMessages(Flowable.just(message("1", "two-way")));
        twoWay.publish(ctx).blockingAwait();

        // Arrival on the amq.direct queue shows that the publish used the producer configuration
        // even though the same context had subscribed with the consumer one.
        assertEquals("amq.direct", receive(producerSide, 1, false).get(0).metadata().get("exchange"));
    }

    @Test
    void onlyNoneAndAutoQosAreSupported() {
        final RabbitMQEndpointConnector connector = connector();

        assertThrows(IllegalArgumentException.class, () -> subscribe(connector, client, Qos.AT_LEAST_ONCE));
        // Both an unsupported QoS and a missing one are expected to fail with
        // IllegalArgumentException when the subscription is set up.
        assertThrows(IllegalArgumentException.class, () -> subscribe(connector, client, null));
    }

    @Test
    @SuppressWarnings("unchecked")
    void tracingAttributesFollowTheInternalAttributeAndTheSpanContextGoesInTheHeaders() {
        final RabbitMQEndpointConnector connector = connector();
        // Two clients mean two queues bound with the same key, so one publish reaches both and
        // traced and untraced deliveries can be compared.
        final HttpMessageExecutionContext traced = subscribe(connector, client + "-traced", Qos.NONE);
        // The flag is set after subscribe has returned, and the test still expects tracing
        // attributes on messages delivered to this context.
        traced.setInternalAttribute("analytics.tracing.enabled", true);
        final HttpMessageExecutionContext untraced = subscribe(connector, client, Qos.NONE);

        final Message plain = message("1", "traced");
        // The proxy answers injectSpanContext by passing one header pair to the BiConsumer given
        // as its second argument; every other call goes on to the plain message.
        final Message tracing = (Message) Proxy.newProxyInstance(
            getClass().getClassLoader(),
            new Class<?>[] { TracingMessage.class },
            (proxy, method, args) -> {
                if (method.getName().equals("injectSpanContext")) {
                    ((BiConsumer<String, String>) args[1]).accept("traceparent", "span-of-1");
                    return null;
                }
                return method.invoke(plain, args);
            }
        );
        publish(connector, tracing);

        final DefaultMessage tracedMessage = (DefaultMessage) receive(traced, 1, false).get(0);
        assertEquals("span-of-1", tracedMessage.headers().get("traceparent"));
        final Map<String, String> attributes = tracedMessage.tracingAttributes();
        assertEquals("rabbitmq", attributes.get("messaging.system"));
        assertEquals("receive", attributes.get("messaging.operation.type"));
        assertEquals("amq.topic", attributes.get("messaging.destination.name"));
        assertEquals(routingKey, attributes.get("messaging.rabbitmq.destination.routing_key"));
        assertEquals("1", attributes.get("messaging.message.id"));
        // Address and port come from the connector's configuration, localhost and 5672.
        assertEquals("localhost", attributes.get("server.address"));
        assertEquals("5672", attributes.get("server.port"));
        // "traced" is 6 bytes in UTF-8, so the body size is 6.
        assertEquals("6", attributes.get("messaging.message.body.size"));
        // The subscription without the flag gets no tracing attributes at all.
        assertNull(((DefaultMessage) receive(untraced, 1, false).get(0)).tracingAttributes());
    }

    private static String brokerConnections() throws Exception {
        // Runs rabbitmqctl on the machine running the tests, so it needs the tool on the PATH and
        // access to the local broker node; readAllBytes returns once the process closes its
        // output.
        final Process process = new ProcessBuilder("rabbitmqctl", "-q", "list_connections", "client_properties").start();
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void theEndOfASubscriptionClosesItsReceiverAndStopClosesTheSenders() throws Exception {
        final RabbitMQEndpointConnector connector = connector();
        final HttpMessageExecutionContext subscription = subscribe(connector, client, Qos.NONE);
        publish(connector, message("1", "last"));
        receive(subscription, 1, false);

        final String connections = brokerConnections();
        // Connections are told apart by these name prefixes in their client properties: the
        // producer connection is still cached after the publish, while the consumer connection
        // closed when receive ended the subscription.
        assertTrue(connections.contains("gio-apim-producer-"));
        assertFalse(connections.contains("gio-apim-consumer-"));

        connector.stop();
        // After stop no producer connection is left either.
        assertFalse(brokerConnections().contains("gio-apim-producer-"));
    }

    @Test
    void theBrokerRefusesAWrongPassword() {
        final SecurityConfiguration security = SecurityConfiguration.builder().auth(new AuthConfiguration("guest", "wrong")).build();
        final RabbitMQEndpointConnector connector = connector(5672, security, "amq.topic", routingKey);

        // A failed login is a checked exception, so blockingAwait wraps it and the authentication
        // failure is the cause.
        final RuntimeException error = assertThrows(RuntimeException.class, () -> publish(connector, message("1", "x")));
        assertInstanceOf(AuthenticationFailureException.class, error.getCause());
        // The failed connection means nothing was published or confirmed.
        assertEquals(0, confirmed.get());
    }

    @Test
    void messagesGoOverTlsWithAClientCertificateAndHostnameVerification() {
        // security() turns on SSL and hostname verification and uses the same PEM files as the TLS
        // tests in SSLContextFactoryTest.
        final SecurityConfiguration security = SSLContextFactoryTest.security(
            new PEMTrustStore(SSLContextFactoryTest.tls("ca.pem"), null),
            new PEMKeyStore(SSLContextFactoryTest.tls("client.pem"), SSLContextFactoryTest.tls("client.key"), null, null)
        );
        final RabbitMQEndpointConnector connector = connector(5671, security, "amq.topic", routingKey);
        final HttpMessageExecutionContext subscription = subscribe(connector, client, Qos.NONE);

        publish(connector, message("1", "secret"));
        assertEquals("secret", content(receive(subscription, 1, false).get(0)));
    }
}
