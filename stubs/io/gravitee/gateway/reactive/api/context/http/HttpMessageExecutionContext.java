package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.qos.QosRequirement;
import io.reactivex.rxjava3.core.Flowable;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the gateway's API: the context that the gateway hands to an endpoint for a request or a
 * subscription: the request's messages, the subscribing client, its QoS requirement, and where the
 * response's messages go.
 */
@Getter
@Setter
public class HttpMessageExecutionContext implements HttpExecutionContext {

    private final Map<String, Object> attributes = new HashMap<>();
    private final Map<String, Object> internalAttributes = new HashMap<>();
    private Flowable<Message> requestMessages = Flowable.empty();
    private String clientIdentifier;
    private QosRequirement qosRequirement;
    private Flowable<Message> responseMessages;

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String name) {
        return (T) attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getInternalAttribute(String name) {
        return (T) internalAttributes.get(name);
    }

    public void setInternalAttribute(String name, Object value) {
        internalAttributes.put(name, value);
    }
}
