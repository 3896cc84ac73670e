package gcla.graphs;

/**
 * Turns a value of a graph into the text shown for it.
 */
public interface GCLogRecordLabelConverter {
    String convert(double value);
}
