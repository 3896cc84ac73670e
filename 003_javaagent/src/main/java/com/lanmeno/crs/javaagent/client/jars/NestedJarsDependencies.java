/*
 * Tracks which child keys belong to each parent key, as a map from a parent to a set of children.
 * A set is created on the first add for a parent, and removeFromParent drops the parent's entry
 * once its set becomes empty, so in the usual flow each stored set holds at least one child.
 */
package com.lanmeno.crs.javaagent.client.jars;

import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class NestedJarsDependencies {

    private static Logger logger = Logger.getLogger(NestedJarsDependencies.class);

    private final Map<String, Set<String>> dependencies = new HashMap<>();

    // removes dep -> dep, if present
    public void removeFromItself(String hash) {
        removeFromParent(hash, hash);
    }

    /**
     * Returns true whenever the parent has an entry, even if the hash was not in its set.
     */
    public boolean removeFromParent(String parent, String hash) {
        Set deps = dependencies.get(parent);
        if (deps != null) {
            deps.remove(hash);
            if (deps.size() == 0) {
                dependencies.remove(parent);
            }
            return true;
        }
        return false;
    }

    public void add(String parent, String hash) {
        // Self links are only logged, never refused; removeFromItself clears them.
        if (hash.equals(parent)) {
            logger.trace("Creating dependencies to itself: %s", hash);
        }

        Set deps = dependencies.get(parent);
        if (deps == null) {
            deps = new HashSet();
            dependencies.put(parent, deps);
        }
        deps.add(hash);
    }

    /**
     * Drops the hash's own children entry first, then unlinks it from the given parent if one is
     * supplied.
     */
    public void remove(String parent, String hash) {
        dependencies.remove(hash);
        if (parent != null) {
            removeFromParent(parent, hash);
        }
    }

    public boolean anyDependency() {
        return dependencies.keySet().stream().anyMatch(k -> !dependencies.get(k).isEmpty());
    }

    /**
     * Returns the stored set itself, or null if the key has no children.
     */
    public Set get(String hash) {
        return dependencies.get(hash);
    }

    @Override
    public String toString() {
        return "dependencies=" + dependencies.keySet().stream().map(k -> ""+k+ "=" + dependencies.get(k).stream().collect(Collectors.joining(", " , "[", "]"))).collect(Collectors.joining(", ", "{", "}"));
    }
}
