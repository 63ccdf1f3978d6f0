/*
 * Consumes a non-durable, auto-delete queue with the Receiver's no-ack consumption, and keeps the
 * inherited no-op acknowledgement, so buildAckRunnable never acknowledges anything for these
 * deliveries.
 */
package com.mineza.endpoint.rabbitmq.qos.impl;

import com.mineza.endpoint.rabbitmq.qos.QueueProperties;
import com.rabbitmq.client.Delivery;

import io.gravitee.gateway.reactive.api.qos.QosRequirement;
import io.reactivex.rxjava3.core.Flowable;

import reactor.adapter.rxjava.RxJava3Adapter;
import reactor.rabbitmq.Receiver;

public class NoneStrategy extends AbstractQosStrategy {

    public NoneStrategy(Receiver client, QosRequirement qosRequirement) {
        super(client, qosRequirement);
    }

    @Override
    public QueueProperties queueProperties() {
        return QueueProperties.builder().autoDelete(true).durable(false).build();
    }

    /**
     * Unlike AutoStrategy, the QoS capabilities are never consulted here.
     */
    @Override
    public Flowable<Delivery> receive(String queue) {
        return RxJava3Adapter.fluxToFlowable(client.consumeNoAck(queue));
    }
}
