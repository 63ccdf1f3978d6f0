package io.gravitee.definition.model.v4.ssl;

/**
 * Stand-in for the gateway's API: the formats a trust store can be given in.
 */
public enum TrustStoreType {
    NONE,
    PEM,
    JKS,
    PKCS12,
}
