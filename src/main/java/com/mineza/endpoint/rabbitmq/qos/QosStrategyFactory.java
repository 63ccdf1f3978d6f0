/*
 * Builds the QosStrategy that wraps a Receiver for a given QoS requirement.
 */
package com.mineza.endpoint.rabbitmq.qos;

import io.gravitee.gateway.reactive.api.qos.QosRequirement;

import reactor.rabbitmq.Receiver;

public interface QosStrategyFactory {
    QosStrategy createQosStrategy(Receiver client, QosRequirement qosRequirement);
}
