package com.mineza.endpoint.rabbitmq.configuration.security;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The credentials of the connection, and its TLS settings, used only when SSL is enabled.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecurityConfiguration {

    private boolean sslEnabled;

    private SslConfiguration ssl;

    private AuthConfiguration auth;
}
