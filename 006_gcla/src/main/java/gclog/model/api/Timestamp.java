package gclog.model.api;

import java.util.concurrent.TimeUnit;

/**
 * A point in the log's time, counted from the start of the logged JVM.
 */
public final class Timestamp implements Comparable<Timestamp> {

    private final double nanos;

    private Timestamp(double nanos) {
        this.nanos = nanos;
    }

    public static Timestamp of(double value, TimeUnit unit) {
        return new Timestamp(value * unit.toNanos(1));
    }

    public double getAs(TimeUnit unit) {
        return nanos / unit.toNanos(1);
    }

    /**
     * The time from {@code from} to {@code to} in the given unit, e.g. delta(end, start, ms).
     */
    public static double delta(Timestamp to, Timestamp from, TimeUnit unit) {
        return (to.nanos - from.nanos) / unit.toNanos(1);
    }

    @Override
    public int compareTo(Timestamp other) {
        return Double.compare(nanos, other.nanos);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Timestamp && ((Timestamp) obj).nanos == nanos;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(nanos);
    }

    @Override
    public String toString() {
        return getAs(TimeUnit.SECONDS) + "s";
    }
}
