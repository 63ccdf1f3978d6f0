package io.gravitee.definition.model.v4.ssl.jks;

import io.gravitee.definition.model.v4.ssl.TrustStore;
import io.gravitee.definition.model.v4.ssl.TrustStoreType;

import lombok.Value;

/**
 * Stand-in for the gateway's API: a JKS trust store, read from a path or from its bytes as base64 text.
 */
@Value
public class JKSTrustStore implements TrustStore {

    String path;
    String content;
    String password;

    @Override
    public TrustStoreType getType() {
        return TrustStoreType.JKS;
    }
}
