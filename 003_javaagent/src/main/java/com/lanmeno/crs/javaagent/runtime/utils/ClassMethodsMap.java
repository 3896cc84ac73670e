/*
 * Inverts id-to-methods lists into a method-to-ids index: add appends the id under each listed
 * method, keeping duplicates, and getMap returns the live map.
 */
package com.lanmeno.crs.javaagent.runtime.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassMethodsMap {

    private final Map<String, List<Long>> cache = new HashMap<>();

    public Map<String, List<Long>> getMap() {
        return cache;
    }

    public void add(Long id, List<String> methods) {
        methods.forEach(method -> cache.computeIfAbsent(method, value -> new ArrayList<>()).add(id));
    }
}
