package io.gravitee.gateway.reactive.api.qos;

/**
 * Stand-in for the gateway's API: what a subscription's client can do beside its QoS level.
 */
public enum QosCapability {
    MANUAL_ACK,
}
