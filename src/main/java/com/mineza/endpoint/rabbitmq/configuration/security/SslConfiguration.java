package com.mineza.endpoint.rabbitmq.configuration.security;

import io.gravitee.definition.model.v4.ssl.KeyStore;
import io.gravitee.definition.model.v4.ssl.TrustStore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A missing trust store falls back to the JVM's trusted certificates; a missing key store sends
 * no client certificate.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SslConfiguration {

    private TrustStore trustStore;

    private KeyStore keyStore;

    private boolean hostnameVerifier;
}
