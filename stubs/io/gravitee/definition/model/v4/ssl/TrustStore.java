package io.gravitee.definition.model.v4.ssl;

/**
 * Stand-in for the gateway's API: a trust store of the TLS settings, told apart by its type.
 */
public interface TrustStore {
    TrustStoreType getType();
}
