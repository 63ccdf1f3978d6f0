package io.gravitee.definition.model.v4.ssl.pem;

import io.gravitee.definition.model.v4.ssl.TrustStore;
import io.gravitee.definition.model.v4.ssl.TrustStoreType;

import lombok.Value;

/**
 * Stand-in for the gateway's API: trusted certificates in PEM, read from a path or from inline text.
 */
@Value
public class PEMTrustStore implements TrustStore {

    String path;
    String content;

    @Override
    public TrustStoreType getType() {
        return TrustStoreType.PEM;
    }
}
