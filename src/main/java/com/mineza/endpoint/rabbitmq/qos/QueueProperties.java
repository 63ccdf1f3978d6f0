/*
 * Queue declaration flags a QoS strategy asks for: auto-delete and durability.
 */
package com.mineza.endpoint.rabbitmq.qos;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class QueueProperties {

    private boolean autoDelete;
    private boolean durable;
}
