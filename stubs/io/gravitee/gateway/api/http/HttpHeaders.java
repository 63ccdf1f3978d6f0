package io.gravitee.gateway.api.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the gateway's API: a message's headers, in the order they were added; names are matched
 * without regard to case.
 */
public class HttpHeaders implements Iterable<Map.Entry<String, String>> {

    private final List<Map.Entry<String, String>> entries = new ArrayList<>();

    public static HttpHeaders create() {
        return new HttpHeaders();
    }

    public HttpHeaders add(String name, String value) {
        entries.add(Map.entry(name, value));
        return this;
    }

    public String get(String name) {
        return entries
            .stream()
            .filter(entry -> entry.getKey().equalsIgnoreCase(name))
            .map(Map.Entry::getValue)
            .findFirst()
            .orElse(null);
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        return entries.iterator();
    }
}
