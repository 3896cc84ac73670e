/*
 * Holds fixed minimum and maximum times and gives each in any TimeUnit; VisibleTimeRangeModel is
 * the subtype GCLAContext registers for an open log with records.
 */
package gcla.model;

import gcla.model.support.SimpleGCLAModel;

import gclog.model.api.Timestamp;

import java.util.concurrent.TimeUnit;

/**
 * A range of the log's time.
 */
public class TimeRangeSelectionModel extends SimpleGCLAModel {

    private final Timestamp minimum;
    private final Timestamp maximum;

    public TimeRangeSelectionModel(Timestamp minimum, Timestamp maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /**
     * Converts on each call, e.g. a minimum of 1.5 s read in MILLISECONDS gives 1500.0.
     */
    public double getMinimum(TimeUnit unit) {
        return minimum.getAs(unit);
    }

    public double getMaximum(TimeUnit unit) {
        return maximum.getAs(unit);
    }

    /**
     * The range every graph of the open log shows.
     */
    public static final class VisibleTimeRangeModel extends TimeRangeSelectionModel {
        public VisibleTimeRangeModel(Timestamp minimum, Timestamp maximum) {
            super(minimum, maximum);
        }
    }
}
