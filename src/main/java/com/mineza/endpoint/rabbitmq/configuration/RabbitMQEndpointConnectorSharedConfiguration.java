package com.mineza.endpoint.rabbitmq.configuration;

import com.mineza.endpoint.rabbitmq.configuration.security.SecurityConfiguration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The settings an endpoint shares with its group: how to connect, and where to publish and
 * consume. Equal settings hash alike, as connection factories and senders are cached by hash.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RabbitMQEndpointConnectorSharedConfiguration {

    private SecurityConfiguration security;

    private ProducerConfiguration producer;

    private ConsumerConfiguration consumer;
}
