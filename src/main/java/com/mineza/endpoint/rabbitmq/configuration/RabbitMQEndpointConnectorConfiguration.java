/*
 * Holds the RabbitMQ endpoint's connection settings. Lombok generates accessors, a builder and
 * both constructors, and MessageAdapter reads the host and port into tracing attributes.
 */
package com.mineza.endpoint.rabbitmq.configuration;

import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorConfiguration;
import io.gravitee.secrets.api.annotation.Secret;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RabbitMQEndpointConnectorConfiguration implements EndpointConnectorConfiguration {

  public static final String ATTRIBUTE_PREFIX = "gravitee.attributes.endpoint.rabbitmq";

  /**
   * Marked so the host can be resolved through the secrets API.
   */
  @Secret
  private String serverHost;

  private Integer serverPort;

  private String vhost;
}
