package gclog.model.api;

/**
 * Units of the logged values. A value converts only to a unit of the same kind, e.g. bytes to
 * megabytes or milliseconds to seconds.
 */
public enum GCLogUnits {
    NONE("", "", 1),
    BYTES("memory", "B", 1),
    MEGABYTES("memory", "MB", 1024 * 1024),
    MILLISECONDS("time", "ms", 0.001),
    SECONDS("time", "s", 1),
    RATE_MBPS("memory rate", "MB/s", 1),
    RATE_KIDSPS("klass id rate", "KID/s", 1),
    KIDS("klass ids", "KIDs", 1),
    PAGES("pages", "pages", 1),
    PROCESSES("processes", "processes", 1),
    THREADS("threads", "threads", 1),
    COUNT("count", "", 1);

    private final String kind;
    private final String suffix;
    private final double factor;

    GCLogUnits(String kind, String suffix, double factor) {
        this.kind = kind;
        this.suffix = suffix;
        this.factor = factor;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Converts a value in this unit to the target unit; NONE as either side leaves it as it is.
     *
     * @throws IllegalArgumentException for units of different kinds
     */
    public double convert(double value, GCLogUnits target) {
        if (this == target || this == NONE || target == NONE) {
            return value;
        }
        if (!kind.equals(target.kind)) {
            throw new IllegalArgumentException("Cannot convert " + this + " to " + target);
        }
        return value * factor / target.factor;
    }
}
