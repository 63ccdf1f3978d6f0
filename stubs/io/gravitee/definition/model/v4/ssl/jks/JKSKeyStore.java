package io.gravitee.definition.model.v4.ssl.jks;

import io.gravitee.definition.model.v4.ssl.KeyStore;
import io.gravitee.definition.model.v4.ssl.KeyStoreType;

import lombok.Value;

/**
 * Stand-in for the gateway's API: a JKS key store, read from a path or from its bytes as base64 text.
 */
@Value
public class JKSKeyStore implements KeyStore {

    String path;
    String content;
    String password;

    @Override
    public KeyStoreType getType() {
        return KeyStoreType.JKS;
    }
}
