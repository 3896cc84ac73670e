/*
 * Holds one graph as GraphsDefinitionProvider builds it: its title, axis labels, an optional
 * converter for values and its series. Callers can ask hasData before drawing, and the tooltip
 * provider looks up a series and an item by index to build an HTML text from the record, its value
 * and its time.
 */
package gcla.graphs;

import gcla.util.Utilities;

import gclog.model.spi.GCLogRecord;

import java.text.NumberFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One graph of the open log: its labels and its series.
 */
public final class GraphDefinition {

    private final String title;
    private final String xLabel;
    private final String yLabel;
    private final GCLogRecordLabelConverter labelConverter;
    private final List<DataSeries> graphData;

    GraphDefinition(String title, String xLabel, String yLabel, GCLogRecordLabelConverter labelConverter, List<DataSeries> graphData) {
        this.title = title;
        this.xLabel = xLabel;
        this.yLabel = yLabel;
        this.labelConverter = labelConverter;
        this.graphData = graphData;
    }

    public String getTitle() {
        return title;
    }

    public String getXLabel() {
        return xLabel;
    }

    public String getYLabel() {
        return yLabel;
    }

    /**
     * Null when the values are shown as numbers.
     */
    public GCLogRecordLabelConverter getLabelConverter() {
        return labelConverter;
    }

    public List<DataSeries> getGraphData() {
        return graphData;
    }

    public boolean hasData() {
        // True when at least one series has records; a graph with no series, or only empty ones,
        // has no data.
        return graphData.stream().anyMatch(series -> !series.getData().isEmpty());
    }

    /**
     * Names the series, the time and log line of the item, and its value with its units or its
     * converted text.
     */
    public GraphTooltipProvider getTooltipProvider() {
        // The lambda reads this definition's own series; the graphDefinition argument is not used.
        return (graphDefinition, seriesIndex, itemIndex, valueFractionDigits) -> {
            DataSeries series = graphData.get(seriesIndex);
            GCLogRecord record = series.getData().get(itemIndex);
            double value = series.getValue(itemIndex);
            NumberFormat format = Utilities.getNumberFormat();
            // One more fraction digit than the caller asks for, and at least one: -1 gives 1, 2
            // gives 3.
            format.setMaximumFractionDigits(Math.max(valueFractionDigits, 0) + 1);
            String shown = labelConverter != null ? labelConverter.convert(value) + " (" + format.format(value) + ")"
                    : format.format(value) + " " + series.getUnits().getSuffix();
            // The same format is reused for the time, so its digits are reset to three before the
            // seconds are formatted; trim drops the trailing space left by an empty units suffix.
            format.setMaximumFractionDigits(3);
            return "<html><b>" + series.getLabel() + "</b><br>" + shown.trim() + "<br>at "
                    + format.format(record.getEventTimestamp().getAs(TimeUnit.MILLISECONDS) / 1000) + " s, log line "
                    + record.getLogLineNumber() + "</html>";
        };
    }
}
