package gcla.graphs;

import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogRecord;
import gclog.util.GCLARecordList;

import java.awt.Color;
import java.util.concurrent.TimeUnit;

/**
 * The records of one series in time order, at most one for each nanosecond, with their values in
 * the series' units.
 */
public final class DataSeries {

    private final String label;
    private final Color color;
    private final GCLogUnits units;
    private final GCLARecordList<GCLogRecord> data;
    private final double[] values;

    DataSeries(String label, Color color, GCLogUnits units, GCLARecordList<GCLogRecord> data, double[] values) {
        this.label = label;
        this.color = color;
        this.units = units;
        this.data = data;
        this.values = values;
    }

    public String getLabel() {
        return label;
    }

    public Color getColor() {
        return color;
    }

    public GCLogUnits getUnits() {
        return units;
    }

    public GCLARecordList<GCLogRecord> getData() {
        return data;
    }

    public double getValue(int item) {
        return values[item];
    }

    /**
     * The item's x: its event time in nanoseconds.
     */
    public long getX(int item) {
        return Math.round(data.get(item).getEventTimestamp().getAs(TimeUnit.NANOSECONDS));
    }
}
