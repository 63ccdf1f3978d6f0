/*
 * Shared base for QoS strategies: keeps the Receiver and QoS requirement, and by default
 * acknowledges nothing.
 */
package com.mineza.endpoint.rabbitmq.qos.impl;

import com.mineza.endpoint.rabbitmq.qos.QosStrategy;
import com.rabbitmq.client.Delivery;

import io.gravitee.gateway.reactive.api.qos.QosRequirement;

import reactor.rabbitmq.Receiver;

public abstract class AbstractQosStrategy implements QosStrategy {

    /**
     * Single shared no-op returned whenever no acknowledgement is needed.
     */
    protected final Runnable doNothing = () -> {};
    protected final Receiver client;
    protected final QosRequirement qosRequirement;

    public AbstractQosStrategy(Receiver client, QosRequirement qosRequirement) {
        this.client = client;
        this.qosRequirement = qosRequirement;
    }

    @Override
    public Runnable buildAckRunnable(Delivery message) {
        return doNothing;
    }

    /**
     * Closing the strategy closes its Receiver, so the strategy owns the client passed in.
     */
    @Override
    public void close() throws Exception {
        this.client.close();
    }
}
