/*
 * Turns the SSL part of a security configuration into a TLSv1.2 SSLContext, or into an empty
 * Optional when SSL is disabled. createContext first builds an optional TrustManagerFactory and an
 * optional KeyManagerFactory, each dispatched on the store type to a PEM, PKCS12 or JKS loader. It
 * then initialises the context with whichever managers exist. Each loader reads its store through
 * KeyStoreUtils, from a file path or, when no path is set, from inline content. Checked security
 * exceptions are rethrown as IllegalStateException, as is a store type the switches do not handle.
 */
package com.mineza.endpoint.rabbitmq.factory;

import com.mineza.endpoint.rabbitmq.configuration.security.SecurityConfiguration;

import io.gravitee.common.util.KeyStoreUtils;
import io.gravitee.definition.model.v4.ssl.KeyStore;
import io.gravitee.definition.model.v4.ssl.KeyStoreType;
import io.gravitee.definition.model.v4.ssl.TrustStore;
import io.gravitee.definition.model.v4.ssl.TrustStoreType;
import io.gravitee.definition.model.v4.ssl.jks.JKSKeyStore;
import io.gravitee.definition.model.v4.ssl.jks.JKSTrustStore;
import io.gravitee.definition.model.v4.ssl.pem.PEMKeyStore;
import io.gravitee.definition.model.v4.ssl.pem.PEMTrustStore;
import io.gravitee.definition.model.v4.ssl.pkcs12.PKCS12KeyStore;
import io.gravitee.definition.model.v4.ssl.pkcs12.PKCS12TrustStore;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * This class allows to build a SSLContext used by RabbitMQ factories
 */
public class SSLContextFactory {

    /**
     * Every context asks for this protocol name, so SSLContext.getInstance throws
     * NoSuchAlgorithmException if the runtime offers no TLSv1.2.
     */
    private static final String TLS_PROTOCOL = "TLSv1.2";

    public SSLContextFactory() {}

    public Optional<SSLContext> createContext(SecurityConfiguration security) {
        if (!security.isSslEnabled()) {
            return Optional.empty();
        }

        // Both stores are read before the SSLContext is requested. A bad truststore is therefore
        // reported first, then a bad keystore, and both before any protocol lookup.
        Optional<TrustManagerFactory> trustManagerFactory = buildTrustManagerFactory(security.getSsl().getTrustStore());
        Optional<KeyManagerFactory> keyManagerFactory = buildKeyManagerFactory(security.getSsl().getKeyStore());

        try {
            final SSLContext sslContext = SSLContext.getInstance(TLS_PROTOCOL);

            // With a truststore, the server is checked against the certificates it holds. Key
            // managers are added only when a keystore is also configured.
            if (trustManagerFactory.isPresent()) {
                if (keyManagerFactory.isPresent()) {
                    sslContext.init(keyManagerFactory.get().getKeyManagers(), trustManagerFactory.get().getTrustManagers(), null);
                } else {
                    // Passing null key managers leaves it to the installed security providers to
                    // supply default ones. The null third argument likewise selects the default
                    // SecureRandom.
                    sslContext.init(null, trustManagerFactory.get().getTrustManagers(), null);
                }

                return Optional.of(sslContext);
            }

            // No truststore: rely on the default trust managers
            sslContext.init(keyManagerFactory.map(KeyManagerFactory::getKeyManagers).orElse(null), null, null);

            return Optional.of(sslContext);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // The exception is unchecked, so inside ConnectionFactoryBuilder's computeIfAbsent it
            // propagates to the caller and no factory is cached for that key.
            throw new IllegalStateException("Fail to create SSLContext", e);
        }
    }

    private Optional<TrustManagerFactory> buildTrustManagerFactory(TrustStore trustStore) {
        // A null store or type NONE means no truststore and gives an empty Optional. The default
        // branch throws IllegalStateException outside the catch, so it propagates as is.
        if (trustStore != null && trustStore.getType() != TrustStoreType.NONE) {
            try {
                final TrustManagerFactory trustManagerFactory = switch (trustStore.getType()) {
                    // Each cast assumes the store object is the subclass matching its type. A
                    // mismatch throws ClassCastException.
                    case PEM -> buildTrustManagerFactoryFromPEM((PEMTrustStore) trustStore);
                    case PKCS12 -> buildTrustManagerFactoryFromPKCS12((PKCS12TrustStore) trustStore);
                    case JKS -> buildTrustManagerFactoryFromJKS((JKSTrustStore) trustStore);
                    default -> throw new IllegalStateException("Unsupported truststore type: " + trustStore.getType());
                };

                return Optional.of(trustManagerFactory);
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                throw new IllegalStateException("Unable to read truststore configuration", e);
            }
        }

        return Optional.empty();
    }

    private TrustManagerFactory buildTrustManagerFactoryFromPKCS12(PKCS12TrustStore pkcs12TrustStore)
        throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        // A set path wins over inline content; the content is read only when the path is null.
        final java.security.KeyStore trustStore = pkcs12TrustStore.getPath() != null
            ? KeyStoreUtils.initFromPath("PKCS12", pkcs12TrustStore.getPath(), pkcs12TrustStore.getPassword())
            : KeyStoreUtils.initFromContent("PKCS12", pkcs12TrustStore.getContent(), pkcs12TrustStore.getPassword());
        // The factory's default algorithm is initialised with exactly the certificates loaded from
        // this store.
        trustManagerFactory.init(trustStore);

        return trustManagerFactory;
    }

    private TrustManagerFactory buildTrustManagerFactoryFromJKS(JKSTrustStore jksTrustStore)
        throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        final java.security.KeyStore trustStore = jksTrustStore.getPath() != null
            ? KeyStoreUtils.initFromPath("JKS", jksTrustStore.getPath(), jksTrustStore.getPassword())
            : KeyStoreUtils.initFromContent("JKS", jksTrustStore.getContent(), jksTrustStore.getPassword());
        trustManagerFactory.init(trustStore);

        return trustManagerFactory;
    }

    private TrustManagerFactory buildTrustManagerFactoryFromPEM(PEMTrustStore pemTrustStore)
        throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        // No password is read from the PEM store, unlike the PKCS12 and JKS loaders. The path
        // branch wraps the single path in a one-element list.
        final java.security.KeyStore trustStore = pemTrustStore.getPath() != null
            ? KeyStoreUtils.initFromPemCertificateFiles(List.of(pemTrustStore.getPath()), null)
            : KeyStoreUtils.initFromPemCertificate(pemTrustStore.getContent(), null, "rabbit");
        trustManagerFactory.init(trustStore);

        return trustManagerFactory;
    }

    private Optional<KeyManagerFactory> buildKeyManagerFactory(KeyStore keyStore) {
        // Mirrors the truststore logic: a null store or type NONE yields an empty Optional, and an
        // unhandled type throws.
        if (keyStore != null && keyStore.getType() != KeyStoreType.NONE) {
            try {
                final KeyManagerFactory keyManagerFactory = switch (keyStore.getType()) {
                    case PKCS12 -> buildKeyManagerFactoryFromPKCS12((PKCS12KeyStore) keyStore);
                    case JKS -> buildKeyManagerFactoryFromJKS((JKSKeyStore) keyStore);
                    case PEM -> buildKeyManagerFactoryFromPEM((PEMKeyStore) keyStore);
                    default -> throw new IllegalStateException("Unsupported keystore type: " + keyStore.getType());
                };

                return Optional.of(keyManagerFactory);
            } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException e) {
                throw new IllegalStateException("Unable to read keystore configuration", e);
            }
        }

        return Optional.empty();
    }

    private KeyManagerFactory buildKeyManagerFactoryFromPKCS12(PKCS12KeyStore pkcs12KeyStore)
        throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        final java.security.KeyStore keyStore = pkcs12KeyStore.getPath() != null
            ? KeyStoreUtils.initFromPath("PKCS12", pkcs12KeyStore.getPath(), pkcs12KeyStore.getPassword())
            : KeyStoreUtils.initFromContent("PKCS12", pkcs12KeyStore.getContent(), pkcs12KeyStore.getPassword());
        // The store password is reused to unlock the private keys. getPassword() must therefore be
        // non-null here, or toCharArray throws NullPointerException.
        keyManagerFactory.init(keyStore, pkcs12KeyStore.getPassword().toCharArray());

        return keyManagerFactory;
    }

    private KeyManagerFactory buildKeyManagerFactoryFromJKS(JKSKeyStore jksKeyStore)
        throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        final java.security.KeyStore keyStore = jksKeyStore.getPath() != null
            ? KeyStoreUtils.initFromPath("JKS", jksKeyStore.getPath(), jksKeyStore.getPassword())
            : KeyStoreUtils.initFromContent("JKS", jksKeyStore.getContent(), jksKeyStore.getPassword());
        // As with PKCS12, the keys are unlocked with the store password, which must be non-null.
        keyManagerFactory.init(keyStore, jksKeyStore.getPassword().toCharArray());

        return keyManagerFactory;
    }

    private KeyManagerFactory buildKeyManagerFactoryFromPEM(PEMKeyStore pemKeyStore)
        throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        // Paths are used only when both the key path and the certificate path are set. If either
        // is missing, the inline certificate and key content are used instead.
        final java.security.KeyStore keyStore = pemKeyStore.getKeyPath() != null && pemKeyStore.getCertPath() != null
            ? KeyStoreUtils.initFromPems(List.of(pemKeyStore.getCertPath()), List.of(pemKeyStore.getKeyPath()), null)
            : KeyStoreUtils.initFromPem(pemKeyStore.getCertContent(), pemKeyStore.getKeyContent(), null, "rabbit");
        // The key manager is initialised with a null key password, unlike the JKS and PKCS12
        // loaders.
        keyManagerFactory.init(keyStore, null);

        return keyManagerFactory;
    }
}
