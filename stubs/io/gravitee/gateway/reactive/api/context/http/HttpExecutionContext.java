package io.gravitee.gateway.reactive.api.context.http;

/**
 * Stand-in for the gateway's API: the attributes of one request's execution.
 */
public interface HttpExecutionContext {
    <T> T getAttribute(String name);

    void setAttribute(String name, Object value);

    <T> T getInternalAttribute(String name);
}
