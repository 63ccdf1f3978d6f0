package com.mineza.endpoint.rabbitmq.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The exchange and routing key a request publishes with, unless its context names others.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProducerConfiguration {

    private ExchangeConfiguration exchange;

    private String routingKey;
}
