package io.gravitee.definition.model.v4.ssl;

/**
 * Stand-in for the gateway's API: the formats a key store can be given in.
 */
public enum KeyStoreType {
    NONE,
    PEM,
    JKS,
    PKCS12,
}
