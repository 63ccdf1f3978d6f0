package io.gravitee.gateway.reactive.api.connector.endpoint;

/**
 * Stand-in for the gateway's API: the marker that an endpoint connector's configuration implements.
 */
public interface EndpointConnectorConfiguration {}
