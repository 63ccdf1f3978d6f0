package com.mineza.endpoint.rabbitmq.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The exchange and routing key a request subscribes with, unless its context names others.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConsumerConfiguration {

    private ExchangeConfiguration exchange;

    private String routingKey;
}
