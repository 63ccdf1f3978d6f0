/*
 * Converts a consumed RabbitMQ delivery into a gateway message. Envelope routing data and any AMQP
 * properties that are set go into metadata. Content type, encoding and custom AMQP headers become
 * HTTP-style headers, and the body is wrapped as a buffer. Acknowledgement is handed to the
 * configured QoS strategy. Tracing attributes are added only when the execution context enables
 * analytics tracing, and they use the configuration's host and port as the server address.
 */
package com.mineza.endpoint.rabbitmq.adapter;

import com.mineza.endpoint.rabbitmq.configuration.RabbitMQEndpointConnectorConfiguration;
import com.mineza.endpoint.rabbitmq.qos.QosStrategy;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.Envelope;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.message.DefaultMessage;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.tracing.message.TracingMessageAttribute;
import io.gravitee.gateway.reactive.api.tracing.message.TracingMessageOperationType;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class MessageAdapter {

  private final HttpExecutionContext executionContext;
  private final RabbitMQEndpointConnectorConfiguration configuration;
  /**
   * Decides how each produced message acknowledges its delivery.
   */
  private final QosStrategy qosStrategy;

  public Message transform(final Delivery rabbitMQMessage) {
    final DefaultMessage.DefaultMessageBuilder messageBuilder = DefaultMessage.builder();
    final Envelope envelope = rabbitMQMessage.getEnvelope();
    final AMQP.BasicProperties properties = rabbitMQMessage.getProperties();

    final HashMap<String, Object> metadata = new HashMap<>();
    // Delivery tag, exchange and routing key come from the envelope and are always present; the
    // property entries below are added only when set, so a consumer should test for their keys
    // rather than expect null values.
    metadata.put("deliveryTag", envelope.getDeliveryTag());
    metadata.put("exchange", envelope.getExchange());
    metadata.put("routingKey", envelope.getRoutingKey());
    if (properties.getAppId() != null) {
      metadata.put("appId", properties.getAppId());
    }
    if (properties.getExpiration() != null) {
      metadata.put("expiration", properties.getExpiration());
    }
    if (properties.getType() != null) {
      metadata.put("type", properties.getType());
    }
    if (properties.getDeliveryMode() != null) {
      metadata.put("deliveryMode", properties.getDeliveryMode());
    }
    if (properties.getReplyTo() != null) {
      metadata.put("replyTo", properties.getReplyTo());
    }
    if (properties.getPriority() != null) {
      metadata.put("priority", properties.getPriority());
    }
    if (properties.getTimestamp() != null) {
      metadata.put("timestamp", properties.getTimestamp());
    }
    if (properties.getUserId() != null) {
      metadata.put("userId", properties.getUserId());
    }

    // The correlation id is not set on the builder when the delivery has none.
    if (properties.getCorrelationId() != null) {
      messageBuilder.correlationId(properties.getCorrelationId());
    }

    // The message id is copied as given, even when the delivery carries none.
    messageBuilder.id(properties.getMessageId()).content(Buffer.buffer(rabbitMQMessage.getBody())).metadata(metadata);

    final HttpHeaders headers = HttpHeaders.create();
    if (properties.getContentType() != null) {
      // AMQP keeps content type and encoding as properties, not headers, so they are moved into
      // headers under their HTTP names.
      headers.add("Content-Type", properties.getContentType());
    }
    if (properties.getContentEncoding() != null) {
      headers.add("Content-Encoding", properties.getContentEncoding());
    }
    if (properties.getHeaders() != null) {
      // AMQP header values can be typed, such as numbers or long strings, so each one is stored as
      // its toString form; a void value, like a missing property, leaves no header.
      properties.getHeaders().forEach((key, value) -> {
        if (value != null) {
          headers.add(key, value.toString());
        }
      });
    }

    messageBuilder.headers(headers);

    // The strategy supplies the runnable that the message keeps for its acknowledgement.
    messageBuilder.ackRunnable(qosStrategy.buildAckRunnable(rabbitMQMessage));

    messageBuilder.tracingAttributes(tracingAttributes(rabbitMQMessage));

    return messageBuilder.build();
  }

  /**
   * Returns null, meaning no attributes, unless the internal attribute holds Boolean.TRUE; a
   * string "true" or a missing value both turn tracing off. Every value is a string, so numbers
   * are converted: for example, delivery tag 42 becomes "42" and a 5-byte body gives a size of
   * "5".
   */
  private Map<String, String> tracingAttributes(final Delivery rabbitMQMessage) {
    if (Boolean.TRUE.equals(this.executionContext.getInternalAttribute("analytics.tracing.enabled"))) {
      final Map<String, String> tracingAttributes = new HashMap<>();
      tracingAttributes.put(
        TracingMessageAttribute.MESSAGING_OPERATION_NAME.key(),
        TracingMessageOperationType.RECEIVE.value()
      );
      tracingAttributes.put(
        TracingMessageAttribute.MESSAGING_OPERATION_TYPE.key(),
        TracingMessageOperationType.RECEIVE.value()
      );
      tracingAttributes.put(TracingMessageAttribute.MESSAGING_SYSTEM.key(), "rabbitmq");
      // The destination is the exchange, while the routing key goes in its own RabbitMQ-specific
      // attribute.
      tracingAttributes.put(
        TracingMessageAttribute.MESSAGING_DESTINATION_NAME.key(),
        rabbitMQMessage.getEnvelope().getExchange()
      );
      tracingAttributes.put("messaging.rabbitmq.destination.routing_key", rabbitMQMessage.getEnvelope().getRoutingKey());
      tracingAttributes.put(
        "messaging.rabbitmq.message.delivery_tag",
        String.valueOf(rabbitMQMessage.getEnvelope().getDeliveryTag())
      );
      tracingAttributes.put(
        TracingMessageAttribute.MESSAGING_MESSAGE_ID.key(),
        rabbitMQMessage.getProperties().getMessageId()
      );
      tracingAttributes.put(TracingMessageAttribute.SERVER_ADDRESS.key(), configuration.getServerHost());
      tracingAttributes.put(TracingMessageAttribute.SERVER_PORT.key(), String.valueOf(configuration.getServerPort()));
      tracingAttributes.put(
        TracingMessageAttribute.MESSAGING_MESSAGE_BODY_SIZE.key(),
        String.valueOf(rabbitMQMessage.getBody().length)
      );
      return tracingAttributes;
    }

    return null;
  }
}
