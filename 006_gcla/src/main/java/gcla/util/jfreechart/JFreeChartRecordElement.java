/*
 * Identifies a chart item by its graph, series index and item index, and reads its record from the
 * graph's data on each call. of picks a subclass that also gives the phases of a GC record through
 * PhasesInfoProvider.
 */
package gcla.util.jfreechart;

import gcla.graphs.GraphDefinition;
import gcla.model.GCLAElement;
import gcla.model.spi.PhasesInfoProvider;

import gclog.model.api.Timestamp;
import gclog.model.record.GCRecord;
import gclog.model.spi.GCLogRecord;

/**
 * An item of a graph: the record of a series.
 */
public class JFreeChartRecordElement implements GCLAElement {

    public final GraphDefinition graphDefinition;
    public final int seriesIndex;
    public final int itemIndex;

    private JFreeChartRecordElement(GraphDefinition graphDefinition, int seriesIndex, int itemIndex) {
        this.graphDefinition = graphDefinition;
        this.seriesIndex = seriesIndex;
        this.itemIndex = itemIndex;
    }

    /**
     * The element of an item; a GC's element gives its phases.
     */
    public static JFreeChartRecordElement of(GraphDefinition graphDefinition, int seriesIndex, int itemIndex) {
        // The record is read once to choose the class; out-of-range indexes throw here, as
        // List.get does.
        GCLogRecord record = graphDefinition.getGraphData().get(seriesIndex).getData().get(itemIndex);
        return record instanceof GCRecord ? new GCElement(graphDefinition, seriesIndex, itemIndex)
                : new JFreeChartRecordElement(graphDefinition, seriesIndex, itemIndex);
    }

    public GCLogRecord getRecord() {
        // No record is cached, so each call goes through the graph's series list again.
        return graphDefinition.getGraphData().get(seriesIndex).getData().get(itemIndex);
    }

    @Override
    public Timestamp getTimestamp() {
        return getRecord().getEventTimestamp();
    }

    private static final class GCElement extends JFreeChartRecordElement implements PhasesInfoProvider {

        private GCElement(GraphDefinition graphDefinition, int seriesIndex, int itemIndex) {
            super(graphDefinition, seriesIndex, itemIndex);
        }

        @Override
        public GCLogRecord.PhaseInfoList getPhases() {
            // The cast holds because of creates a GCElement only for a GCRecord at this position.
            return ((GCRecord) getRecord()).getPhases();
        }
    }
}
