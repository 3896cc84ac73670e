/*
 * Turns a GraphDefinition into a JFreeChart. Each data series becomes a TimeSeries whose periods
 * carry the items' x values, and each series is given the renderer colour at its position. A
 * GCLAPlot set up for the mode draws them. The domain axis shows nanoseconds as seconds, and when
 * the graph has a label converter the range axis shows that converter's text. Only MAIN mode gets
 * a legend.
 */
package gcla.util.jfreechart;

import gcla.graphs.DataSeries;
import gcla.graphs.GCLogRecordLabelConverter;
import gcla.graphs.GraphDefinition;

import java.awt.Color;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.List;
import java.util.function.DoubleFunction;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Builds the chart of a graph: its series as a dataset whose x values are the items' event times
 * in nanoseconds, drawn by GCLAChartRenderer on a GCLAPlot.
 */
public final class GCLAChartFactory {

    private GCLAChartFactory() {
    }

    public static JFreeChart createChart(GraphDefinition graphDefinition, GCLAChartRenderer.GCLAChartRendererMode mode) {
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        GCLAChartRenderer renderer = new GCLAChartRenderer(graphDefinition, mode);
        List<DataSeries> graphData = graphDefinition.getGraphData();
        for (int i = 0; i < graphData.size(); i++) {
            DataSeries series = graphData.get(i);
            // The periods stand for nanoseconds, so the dataset's x values are the event times.
            TimeSeries timeSeries = new TimeSeries(series.getLabel());
            for (int item = 0; item < series.getData().size(); item++) {
                // FixedMillisecond holds the x value as its millisecond, so a time of 2e9 ns sits
                // at x 2e9 and shows as 2 on the axis; TimeSeries.add throws when two items of one
                // series share a period.
                timeSeries.add(new FixedMillisecond(series.getX(item)), series.getValue(item));
            }
            dataset.addSeries(timeSeries);
            // Paint index i matches the series' index in the dataset, because series are added in
            // the same order.
            renderer.setSeriesPaint(i, series.getColor());
        }
        // The first flag is true only in SLIDER mode and the second only in MAIN mode.
        GCLAPlot plot = new GCLAPlot(mode == GCLAChartRenderer.GCLAChartRendererMode.SLIDER,
                mode == GCLAChartRenderer.GCLAChartRendererMode.MAIN);
        plot.init(dataset, renderer);
        ((NumberAxis) plot.getDomainAxis()).setNumberFormatOverride(format(ns -> NumberFormat.getNumberInstance().format(ns / 1e9)));
        GCLogRecordLabelConverter converter = graphDefinition.getLabelConverter();
        if (converter != null) {
            ((NumberAxis) plot.getRangeAxis()).setNumberFormatOverride(format(converter::convert));
        }
        JFreeChart chart = new JFreeChart(graphDefinition.getTitle(), JFreeChart.DEFAULT_TITLE_FONT, plot,
                mode == GCLAChartRenderer.GCLAChartRendererMode.MAIN);
        chart.setBackgroundPaint(Color.white);
        return chart;
    }

    /**
     * The texts of an axis' values.
     */
    private static NumberFormat format(DoubleFunction<String> text) {
        // Supports only formatting: parse returns null, and long values go through the double
        // path.
        return new NumberFormat() {
            @Override
            public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                return toAppendTo.append(text.apply(number));
            }

            @Override
            public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
                return format((double) number, toAppendTo, pos);
            }

            @Override
            public Number parse(String source, ParsePosition parsePosition) {
                return null;
            }
        };
    }
}
