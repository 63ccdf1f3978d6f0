package io.gravitee.gateway.reactive.api.qos;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;

/**
 * Stand-in for the gateway's API: the QoS level and capabilities that a subscription asks for.
 */
@Builder
@Getter
public class QosRequirement {

    private Qos qos;

    @Builder.Default
    private Set<QosCapability> capabilities = Set.of();
}
