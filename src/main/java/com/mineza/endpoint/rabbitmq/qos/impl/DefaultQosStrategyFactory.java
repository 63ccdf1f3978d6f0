/*
 * Maps a QoS requirement to a strategy: NONE gives NoneStrategy, AUTO gives AutoStrategy, and any
 * other QoS or a missing requirement is rejected.
 */
package com.mineza.endpoint.rabbitmq.qos.impl;

import com.mineza.endpoint.rabbitmq.qos.QosStrategy;
import com.mineza.endpoint.rabbitmq.qos.QosStrategyFactory;

import io.gravitee.gateway.reactive.api.qos.QosRequirement;

import reactor.rabbitmq.Receiver;

public class DefaultQosStrategyFactory implements QosStrategyFactory {

    @Override
    public QosStrategy createQosStrategy(Receiver client, QosRequirement qosRequirement) {
        // A null requirement and a requirement with no QoS both end in the same
        // IllegalArgumentException.
        if (qosRequirement != null && qosRequirement.getQos() != null) {
            switch (qosRequirement.getQos()) {
                case NONE:
                    return new NoneStrategy(client, qosRequirement);
                case AUTO:
                    return new AutoStrategy(client, qosRequirement);
                // Every other QoS level is rejected with its name in the message.
                default:
                    throw new IllegalArgumentException(String.format("Unsupported QoS '%s' for RabbitMQ", qosRequirement.getQos()));
            }
        } else {
            throw new IllegalArgumentException("QoS cannot be null");
        }
    }
}
