/*
 * Consumes a durable, non-auto-delete queue, choosing manual or automatic acknowledgement from
 * whether the QoS requirement lists the MANUAL_ACK capability; when it does, each delivery's ack
 * runnable acknowledges that message.
 */
package com.mineza.endpoint.rabbitmq.qos.impl;

import com.mineza.endpoint.rabbitmq.qos.QueueProperties;
import com.rabbitmq.client.Delivery;

import io.gravitee.gateway.reactive.api.qos.QosCapability;
import io.gravitee.gateway.reactive.api.qos.QosRequirement;
import io.reactivex.rxjava3.core.Flowable;

import java.util.Set;

import reactor.adapter.rxjava.RxJava3Adapter;
import reactor.rabbitmq.AcknowledgableDelivery;
import reactor.rabbitmq.Receiver;

public class AutoStrategy extends AbstractQosStrategy {

    public AutoStrategy(Receiver client, QosRequirement qosRequirement) {
        super(client, qosRequirement);
    }

    @Override
    public Flowable<? extends Delivery> receive(String queue) {
        Set<QosCapability> requirementCapabilities = qosRequirement.getCapabilities();

        // With MANUAL_ACK, messages stay unacknowledged until the runnable from buildAckRunnable
        // is run; otherwise the Receiver acknowledges them as they are delivered.
        if (requirementCapabilities.contains(QosCapability.MANUAL_ACK)) {
            return RxJava3Adapter.fluxToFlowable(client.consumeManualAck(queue));
        } else {
            return RxJava3Adapter.fluxToFlowable(client.consumeAutoAck(queue));
        }
    }

    @Override
    public QueueProperties queueProperties() {
        return QueueProperties.builder().autoDelete(false).durable(true).build();
    }

    @Override
    public Runnable buildAckRunnable(Delivery message) {
        Set<QosCapability> requirementCapabilities = qosRequirement.getCapabilities();

        // Same test as receive, so the cast holds for deliveries that came from this strategy's
        // consumeManualAck stream.
        if (requirementCapabilities.contains(QosCapability.MANUAL_ACK)) {
            return ((AcknowledgableDelivery) message)::ack;
        } else {
            return doNothing;
        }
    }
}
