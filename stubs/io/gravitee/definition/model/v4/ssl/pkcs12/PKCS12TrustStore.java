package io.gravitee.definition.model.v4.ssl.pkcs12;

import io.gravitee.definition.model.v4.ssl.TrustStore;
import io.gravitee.definition.model.v4.ssl.TrustStoreType;

import lombok.Value;

/**
 * Stand-in for the gateway's API: a PKCS12 trust store, read from a path or from its bytes as base64 text.
 */
@Value
public class PKCS12TrustStore implements TrustStore {

    String path;
    String content;
    String password;

    @Override
    public TrustStoreType getType() {
        return TrustStoreType.PKCS12;
    }
}
