/*
 * Values sit in a concurrent map of maps, outer by key and inner by id, so per-key lookups and
 * listing by user need no extra locking.
 */
package com.company.product.services.util.ephemeral;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * In-memory data that lives only as long as the program, kept per key and id together with the user it belongs to.
 */
@Service
public class EphemeralDataService {
    private record Entry(Object userId, Object value) {
    }

    private final Map<String, Map<String, Entry>> data = new ConcurrentHashMap<>();

    public void put(String key, String id, Object userId, Object value) {
        // A put with an existing id replaces the whole entry, user included.
        data.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(id, new Entry(userId, value));
    }

    public Object get(String key, String id) {
        // An unknown key falls back to an empty map, so a missing key and a missing id both give
        // null.
        Entry entry = data.getOrDefault(key, Map.of()).get(id);
        return entry == null ? null : entry.value();
    }

    public void remove(String key, String id) {
        data.getOrDefault(key, new ConcurrentHashMap<>()).remove(id);
    }

    public List<Object> getAllForUser(String key, Object userId) {
        List<Object> values = new ArrayList<>();
        // Users match by Objects.equals, so a null userId finds entries stored with a null user.
        data.getOrDefault(key, Map.of()).values().stream().filter(e -> Objects.equals(e.userId(), userId)).forEach(e -> values.add(e.value()));
        return values;
    }
}
