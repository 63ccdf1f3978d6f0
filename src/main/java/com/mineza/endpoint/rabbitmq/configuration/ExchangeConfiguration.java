package com.mineza.endpoint.rabbitmq.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An exchange that already exists on the broker; the connector never declares it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExchangeConfiguration {

    private String name;
}
