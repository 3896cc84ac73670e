/*
 * Holds, in one static Lookup, the objects the analyser's parts fetch by type. These are the
 * instances of the open log, which open replaces as a set, and the services of each requested
 * type, which are loaded with ServiceLoader the first time that type is asked for and kept from
 * then on. lookup returns the first match of lookupAll, which lists matching instances before
 * services.
 */
package gcla.model;

import gcla.marks.MarksModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the analyser's parts look up: the instances of the open log (the GCLog, its MarksModel and
 * visible time range), and the plugins and graph providers found with ServiceLoader.
 */
public final class GCLAContext {

    private static final Lookup LOOKUP = new Lookup();

    private GCLAContext() {
    }

    public static <T> T lookup(Class<T> type) {
        return LOOKUP.lookup(type);
    }

    public static Lookup getLookup() {
        return LOOKUP;
    }

    /**
     * Makes the log the open one, in place of the one before.
     */
    public static void open(GCLog log) {
        List<Object> instances = new ArrayList<>();
        instances.add(log);
        // A VisibleTimeRangeModel is added only when the log has records, so for an empty log a
        // lookup of that type returns null.
        if (log.getFirstTimestamp() != null) {
            instances.add(new TimeRangeSelectionModel.VisibleTimeRangeModel(log.getFirstTimestamp(), log.getLastTimestamp()));
        }
        LOOKUP.instances.clear();
        LOOKUP.instances.addAll(instances);
        LOOKUP.instances.add(MarksModel.create(log));
    }

    public static final class Lookup {

        private final List<Object> instances = new CopyOnWriteArrayList<>();
        private final Map<Class<?>, List<?>> services = new ConcurrentHashMap<>();

        private Lookup() {
        }

        public <T> T lookup(Class<T> type) {
            Collection<? extends T> all = lookupAll(type);
            // Gives null when nothing matches; when several match, the first in list order wins,
            // and instances come before services.
            return all.isEmpty() ? null : all.iterator().next();
        }

        public <T> Collection<? extends T> lookupAll(Class<T> type) {
            List<T> result = new ArrayList<>();
            for (Object instance : instances) {
                if (type.isInstance(instance)) {
                    result.add(type.cast(instance));
                }
            }
            // computeIfAbsent loads a type's services only once, so later lookups reuse the same
            // objects and opening another log does not reload them.
            for (Object service : services.computeIfAbsent(type, this::load)) {
                result.add(type.cast(service));
            }
            return result;
        }

        private List<?> load(Class<?> type) {
            List<Object> found = new ArrayList<>();
            ServiceLoader.load(type).forEach(found::add);
            return found;
        }
    }
}
