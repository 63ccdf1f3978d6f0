package io.gravitee.definition.model.v4.ssl.pem;

import io.gravitee.definition.model.v4.ssl.KeyStore;
import io.gravitee.definition.model.v4.ssl.KeyStoreType;

import lombok.Value;

/**
 * Stand-in for the gateway's API: a certificate chain and its private key in PEM, read from paths or from
 * inline text.
 */
@Value
public class PEMKeyStore implements KeyStore {

    String certPath;
    String keyPath;
    String certContent;
    String keyContent;

    @Override
    public KeyStoreType getType() {
        return KeyStoreType.PEM;
    }
}
