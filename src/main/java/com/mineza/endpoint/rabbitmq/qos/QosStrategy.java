/*
 * Contract for consuming a queue under one QoS mode: deliveries, queue settings and per-message
 * acknowledgement.
 */
package com.mineza.endpoint.rabbitmq.qos;

import com.rabbitmq.client.Delivery;

import io.reactivex.rxjava3.core.Flowable;

public interface QosStrategy extends AutoCloseable {
    Flowable<? extends Delivery> receive(String queue);

    QueueProperties queueProperties();

    Runnable buildAckRunnable(Delivery message);
}
