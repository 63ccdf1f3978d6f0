/*
 * Builds connection factories and SSL contexts against the broker's TLS listener and opens real
 * connections with them. Every supported store format is tried both as a file path and as inline
 * content, and a store that cannot be read is expected to make SSLContextFactory.createContext
 * throw IllegalStateException.
 */
package com.mineza.endpoint.rabbitmq.factory;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mineza.endpoint.rabbitmq.RabbitMQEndpointConnectorTest;
import com.mineza.endpoint.rabbitmq.configuration.RabbitMQEndpointConnectorConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.security.AuthConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.security.SecurityConfiguration;
import com.mineza.endpoint.rabbitmq.configuration.security.SslConfiguration;
import com.rabbitmq.client.Connection;

import io.gravitee.definition.model.v4.ssl.KeyStore;
import io.gravitee.definition.model.v4.ssl.TrustStore;
import io.gravitee.definition.model.v4.ssl.jks.JKSKeyStore;
import io.gravitee.definition.model.v4.ssl.jks.JKSTrustStore;
import io.gravitee.definition.model.v4.ssl.pem.PEMKeyStore;
import io.gravitee.definition.model.v4.ssl.pem.PEMTrustStore;
import io.gravitee.definition.model.v4.ssl.pkcs12.PKCS12KeyStore;
import io.gravitee.definition.model.v4.ssl.pkcs12.PKCS12TrustStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Connects to the TLS listener that .ci/broker gives RabbitMQ on localhost:5671, which requires a
 * client certificate signed by the test CA; the stores are the ones it makes in TLS_DIR.
 */
public class SSLContextFactoryTest {

    /**
     * One password for every JKS and PKCS12 store the tests use.
     */
    private static final String PASSWORD = "changeit";

    /**
     * Resolves a file in TLS_DIR, or in the default directory when it is unset; public so the
     * connector tests can load the same files.
     */
    public static String tls(String file) {
        return Path.of(System.getenv().getOrDefault("TLS_DIR", "/var/tmp/rabbitmq-endpoint-tls"), file).toString();
    }

    /**
     * Inline PEM content is passed as text, read from the same files.
     */
    private static String text(String file) throws IOException {
        return Files.readString(Path.of(tls(file)));
    }

    /**
     * Binary JKS and PKCS12 stores are passed inline as base64 of the file bytes.
     */
    private static String base64(String file) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(tls(file))));
    }

    /**
     * Always enables SSL and hostname verification with the guest login; a null store passes
     * through, which the failure cases use.
     */
    public static SecurityConfiguration security(TrustStore trustStore, KeyStore keyStore) {
        final SslConfiguration ssl = new SslConfiguration(trustStore, keyStore, true);
        return new SecurityConfiguration(true, ssl, new AuthConfiguration("guest", "guest"));
    }

    /**
     * Builds the connection factory from the same shared configuration as the connector and opens
     * a real connection; the exchange and routing key play no part in connecting, and the caller
     * must close what it gets.
     */
    private static Connection connect(SecurityConfiguration security) throws Exception {
        return new ConnectionFactoryBuilder()
            .build(
                RabbitMQEndpointConnectorConfiguration.builder().serverHost("localhost").serverPort(5671).build(),
                RabbitMQEndpointConnectorTest.shared(security, "amq.topic", "tls")
            )
            .newConnection();
    }

    @Test
    void everyStoreFormatConnectsFromPathAndFromContent() throws Exception {
        // Entries pair by index with keyStores below: each format appears first as a file path,
        // then as inline content.
        final List<TrustStore> trustStores = List.of(
            new PEMTrustStore(tls("ca.pem"), null),
            new PEMTrustStore(null, text("ca.pem")),
            new JKSTrustStore(tls("trust.jks"), null, PASSWORD),
            new JKSTrustStore(null, base64("trust.jks"), PASSWORD),
            new PKCS12TrustStore(tls("trust.p12"), null, PASSWORD),
            new PKCS12TrustStore(null, base64("trust.p12"), PASSWORD)
        );
        // PEMKeyStore takes certificate and key paths first and inline certificate and key content
        // last; only one pair is set each time.
        final List<KeyStore> keyStores = List.of(
            new PEMKeyStore(tls("client.pem"), tls("client.key"), null, null),
            new PEMKeyStore(null, null, text("client.pem"), text("client.key")),
            new JKSKeyStore(tls("client.jks"), null, PASSWORD),
            new JKSKeyStore(null, base64("client.jks"), PASSWORD),
            new PKCS12KeyStore(tls("client.p12"), null, PASSWORD),
            new PKCS12KeyStore(null, base64("client.p12"), PASSWORD)
        );
        for (int i = 0; i < trustStores.size(); i++) {
            // Each connection is closed right away; succeeding in opening it is the whole check.
            connect(security(trustStores.get(i), keyStores.get(i))).close();
        }

        // Without a key store no client certificate is sent, which the broker requires; without a
        // trust store the JVM's own trusts no test CA.
        assertThrows(IOException.class, () -> connect(security(trustStores.get(0), null)));
        assertThrows(IOException.class, () -> connect(security(null, keyStores.get(0))));
    }

    @Test
    void aStoreThatCannotBeReadIsRefused() throws Exception {
        // A readable trust store is used in the last two cases, so only their key store can fail.
        final PEMTrustStore trustStore = new PEMTrustStore(tls("ca.pem"), null);
        // In order: PEM content that is not a certificate, a JKS with the wrong password, a PKCS12
        // path that does not exist, PEM key content that is not a key, and content containing '%',
        // which is not a base64 character.
        final List<SecurityConfiguration> unreadable = List.of(
            security(new PEMTrustStore(null, "not a certificate"), null),
            security(new JKSTrustStore(tls("trust.jks"), null, "wrong"), null),
            security(new PKCS12TrustStore(tls("missing.p12"), null, PASSWORD), null),
            security(trustStore, new PEMKeyStore(null, null, text("client.pem"), "not a key")),
            security(trustStore, new PKCS12KeyStore(null, "not base64 %", PASSWORD))
        );
        for (SecurityConfiguration security : unreadable) {
            // createContext is called directly, so each failure is caught while the context is
            // built, before any connection is tried.
            assertThrows(IllegalStateException.class, () -> new SSLContextFactory().createContext(security));
        }
    }
}
