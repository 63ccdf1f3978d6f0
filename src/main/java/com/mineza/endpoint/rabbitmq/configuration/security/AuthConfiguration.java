/*
 * Holds the username and password for the broker login; Lombok generates accessors, a builder and
 * both constructors, and the password carries @Secret.
 */
package com.mineza.endpoint.rabbitmq.configuration.security;

import io.gravitee.secrets.api.annotation.Secret;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuthConfiguration {

    private String username;

    @Secret
    private String password;
}
