package com.lanmeno.crs.javaagent.runtime.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Values of the entries of a jar, by entry name and key. Its external form is one string an
 * entry: the name, then {@code |KEY=value} for each value in key order.
 */
public class DataEntriesMap<E extends Enum<E>> {

    private final Class<E> keys;
    private final Map<String, DataEntry> entries = new TreeMap<>();

    public DataEntriesMap(Class<E> keys) {
        this.keys = keys;
    }

    public synchronized void put(String name, E key, String value) {
        getEntry(name).put(key, value);
    }

    /**
     * The entry of the name, new when there was none.
     */
    public synchronized DataEntry getEntry(String name) {
        return entries.computeIfAbsent(name, n -> new DataEntry());
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized Packed pack() {
        List<String> external = new ArrayList<>();
        entries.forEach((name, entry) -> external.add(entry.toExternalForm(name)));
        return new Packed(Collections.unmodifiableList(external));
    }

    public final class DataEntry {
        private final Map<E, String> values = new EnumMap<>(keys);

        public synchronized void put(E key, String value) {
            values.put(key, value);
        }

        private synchronized String toExternalForm(String name) {
            StringBuilder sb = new StringBuilder(name);
            values.forEach((key, value) -> sb.append('|').append(key.name()).append('=').append(value));
            return sb.toString();
        }
    }

    /**
     * The entries as they were when packed.
     */
    public static final class Packed {
        private final List<String> external;

        private Packed(List<String> external) {
            this.external = external;
        }

        public List<String> toExternalForm() {
            return external;
        }
    }
}
