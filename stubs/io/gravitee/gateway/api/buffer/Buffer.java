package io.gravitee.gateway.api.buffer;

/**
 * Stand-in for the gateway's API: a message's content as bytes.
 */
public interface Buffer {
    byte[] getBytes();

    static Buffer buffer(byte[] bytes) {
        return () -> bytes;
    }
}
