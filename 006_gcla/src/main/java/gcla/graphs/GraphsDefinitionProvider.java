/*
 * Turns the GraphsDescription annotation on a concrete subclass into graph definitions for an open
 * log. getGraphDefinitions sorts the graph descriptions by position, builds each series by
 * reflection over the log's records of the series' source type, and creates the optional label
 * converter through its no-argument constructor. The subclass must carry the annotation; without
 * it description returns null and every getter fails with a NullPointerException.
 */
package gcla.graphs;

import gcla.model.GCLog;

import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordCalculatedField;
import gclog.model.spi.GCLogRecordField;
import gclog.util.GCLARecordList;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The graphs of one category, as its subclass's {@link GraphsDescription} describes them. The
 * subclasses are found with ServiceLoader.
 */
public abstract class GraphsDefinitionProvider {

    private GraphsDescription description() {
        return getClass().getAnnotation(GraphsDescription.class);
    }

    public String getCategory() {
        return description().category();
    }

    public int getPosition() {
        return description().position();
    }

    /**
     * The graphs of the log's records, in the order of their positions.
     */
    public List<GraphDefinition> getGraphDefinitions(GCLog log) {
        List<GraphDescription> graphs = new ArrayList<>(List.of(description().graphs()));
        // List.sort is stable, so graphs with equal positions keep their declared order; the copy
        // is needed because List.of is unmodifiable.
        graphs.sort(Comparator.comparingInt(GraphDescription::position));
        List<GraphDefinition> definitions = new ArrayList<>();
        for (GraphDescription graph : graphs) {
            List<DataSeries> series = new ArrayList<>();
            for (GraphSeries description : graph.series()) {
                series.add(createSeries(log, description));
            }
            GCLogRecordLabelConverter converter = null;
            // The interface class itself is the annotation's default and means no converter; any
            // other class needs an accessible no-argument constructor.
            if (graph.labelconverter() != GCLogRecordLabelConverter.class) {
                try {
                    converter = graph.labelconverter().getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            definitions.add(new GraphDefinition(graph.title(), graph.xlabel(), graph.ylabel(), converter, series));
        }
        return definitions;
    }

    private static DataSeries createSeries(GCLog log, GraphSeries description) {
        try {
            // getField finds only public fields, inherited ones included; a missing name raises
            // NoSuchFieldException, which is reported below with the series label.
            Field field = description.source().getField(description.field());
            GCLogUnits units = units(field);
            GCLogUnits shownUnits = description.inUnits() == GCLogUnits.NONE ? units : description.inUnits();
            Field filterField = description.filter_field().isEmpty() ? null : description.source().getField(description.filter_field());
            // One record for each nanosecond, the last one logged, in time order.
            Map<Long, GCLogRecord> byTime = new TreeMap<>();
            for (GCLogRecord record : log.getRecords(description.source())) {
                // The filter names a public no-argument method of the record whose Boolean result
                // decides; it is looked up on the record's runtime class.
                if (!description.filter().isEmpty() && !(Boolean) record.getClass().getMethod(description.filter()).invoke(record)) {
                    continue;
                }
                // Compared as text: an int field holding 3 matches a filter_value of "3".
                if (filterField != null && !String.valueOf(filterField.get(record)).equals(description.filter_value())) {
                    continue;
                }
                // Keyed by rounded nanoseconds: a record at 1.5 ms goes under 1500000, and a later
                // record with the same key replaces the earlier one.
                byTime.put(Math.round(record.getEventTimestamp().getAs(java.util.concurrent.TimeUnit.NANOSECONDS)), record);
            }
            GCLARecordList<GCLogRecord> records = new GCLARecordList<>(byTime.values());
            double[] values = new double[records.size()];
            for (int i = 0; i < values.length; i++) {
                // The field must hold a Number, else a ClassCastException escapes uncaught; its
                // value is converted from the field's units to the shown ones.
                values[i] = units.convert(((Number) field.get(records.get(i))).doubleValue(), shownUnits);
            }
            return new DataSeries(description.label(), Color.decode(description.color()), shownUnits, records, values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid series " + description.label() + ": " + e, e);
        }
    }

    private static GCLogUnits units(Field field) {
        // Units come from the field's GCLogRecordField annotation, else from
        // GCLogRecordCalculatedField, else NONE.
        GCLogRecordField column = field.getAnnotation(GCLogRecordField.class);
        if (column != null) {
            return column.units();
        }
        GCLogRecordCalculatedField calculated = field.getAnnotation(GCLogRecordCalculatedField.class);
        return calculated != null ? calculated.units() : GCLogUnits.NONE;
    }
}
