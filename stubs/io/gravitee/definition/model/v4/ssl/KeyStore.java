package io.gravitee.definition.model.v4.ssl;

/**
 * Stand-in for the gateway's API: a key store of the TLS settings, told apart by its type.
 */
public interface KeyStore {
    KeyStoreType getType();
}
