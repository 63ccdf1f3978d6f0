package io.gravitee.gateway.reactive.api.qos;

/**
 * Stand-in for the gateway's API: the quality of service levels that a subscription can ask for.
 */
public enum Qos {
    NONE,
    AUTO,
    AT_MOST_ONCE,
    AT_LEAST_ONCE,
}
