/*
 * Builds JDK KeyStore objects for TLS settings: JKS or PKCS12 bytes, from a file or from MIME
 * base64 text, go through load, while PEM input fills an empty store of the JDK default type. PEM
 * certificate text is split into X.509 certificates, and text holding none is rejected; a PEM
 * private key is decoded as PKCS#8, trying RSA before EC. Certificate files are joined with
 * newlines before parsing, and initFromPems pairs key and certificate files by index, making one
 * entry per key path. Read, decode and parse failures surface as KeyStoreException.
 */
package io.gravitee.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the gateway's API: builds key and trust stores with the JDK, from JKS or PKCS12
 * files or their base64 bytes, and from PEM certificates and PKCS#8 private keys. A store that
 * can't be read throws KeyStoreException.
 */
public final class KeyStoreUtils {

    private KeyStoreUtils() {}

    public static KeyStore initFromPath(String type, String path, String password) throws KeyStoreException {
        return load(type, read(path), password);
    }

    public static KeyStore initFromContent(String type, String content, String password) throws KeyStoreException {
        try {
            return load(type, Base64.getMimeDecoder().decode(content), password);
        } catch (IllegalArgumentException e) {
            throw new KeyStoreException("Store content is not base64", e);
        }
    }

    public static KeyStore initFromPemCertificateFiles(List<String> paths, String password) throws KeyStoreException {
        final StringBuilder pems = new StringBuilder();
        for (String path : paths) {
            pems.append(new String(read(path), StandardCharsets.UTF_8)).append('\n');
        }
        return initFromPemCertificate(pems.toString(), password, "cert");
    }

    /**
     * Every certificate of the PEM text is trusted, each under the alias followed by its rank.
     */
    public static KeyStore initFromPemCertificate(String content, String password, String alias) throws KeyStoreException {
        final KeyStore keyStore = empty();
        final List<Certificate> certificates = certificates(content);
        for (int i = 0; i < certificates.size(); i++) {
            keyStore.setCertificateEntry(alias + "-" + i, certificates.get(i));
        }
        return keyStore;
    }

    /**
     * The n-th key file goes with the certificate chain of the n-th certificate file.
     */
    public static KeyStore initFromPems(List<String> certPaths, List<String> keyPaths, String password) throws KeyStoreException {
        final KeyStore keyStore = empty();
        for (int i = 0; i < keyPaths.size(); i++) {
            addKey(
                keyStore,
                "key-" + i,
                new String(read(certPaths.get(i)), StandardCharsets.UTF_8),
                new String(read(keyPaths.get(i)), StandardCharsets.UTF_8),
                password
            );
        }
        return keyStore;
    }

    public static KeyStore initFromPem(String certContent, String keyContent, String password, String alias)
        throws KeyStoreException {
        final KeyStore keyStore = empty();
        addKey(keyStore, alias, certContent, keyContent, password);
        return keyStore;
    }

    private static KeyStore load(String type, byte[] bytes, String password) throws KeyStoreException {
        final KeyStore keyStore = KeyStore.getInstance(type);
        try {
            keyStore.load(new ByteArrayInputStream(bytes), password != null ? password.toCharArray() : null);
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException("Unable to load the " + type + " store", e);
        }
    }

    private static KeyStore empty() throws KeyStoreException {
        try {
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
    }

    private static byte[] read(String path) throws KeyStoreException {
        try {
            return Files.readAllBytes(Path.of(path));
        } catch (IOException e) {
            throw new KeyStoreException("Unable to read " + path, e);
        }
    }

    private static List<Certificate> certificates(String pem) throws KeyStoreException {
        try {
            final byte[] bytes = pem.getBytes(StandardCharsets.UTF_8);
            final List<Certificate> certificates = new ArrayList<>(
                CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(bytes))
            );
            if (certificates.isEmpty()) {
                throw new KeyStoreException("No certificate found");
            }
            return certificates;
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("Unable to read the certificates", e);
        }
    }

    /**
     * A missing password stores the key under an empty one, which a KeyManagerFactory initialised
     * with a null password can read.
     */
    private static void addKey(KeyStore keyStore, String alias, String certPem, String keyPem, String password)
        throws KeyStoreException {
        final char[] keyPassword = password != null ? password.toCharArray() : new char[0];
        keyStore.setKeyEntry(alias, privateKey(keyPem), keyPassword, certificates(certPem).toArray(new Certificate[0]));
    }

    /**
     * The key is PKCS#8, RSA or EC.
     */
    private static PrivateKey privateKey(String pem) throws KeyStoreException {
        for (String algorithm : List.of("RSA", "EC")) {
            try {
                final byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
                return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // Not a key of this algorithm: the next one is tried.
            }
        }
        throw new KeyStoreException("Unable to read the private key as PKCS#8 RSA or EC");
    }
}
