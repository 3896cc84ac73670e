/*
 * Sets up a JFreeChart XY plot for time series data, either as a bare slider strip or as a full
 * chart with gridlines and a no-data message. The constructor only records the two flags, and init
 * then attaches the dataset and renderer, builds number axes labelled by the renderer, and clamps
 * the domain to the shared visible time range, in nanoseconds, when one is registered in the
 * context. Equality and hashing take both flags into account along with the base plot state.
 */
package gcla.util.jfreechart;

import gcla.model.GCLAContext;
import gcla.model.TimeRangeSelectionModel;

import java.awt.Color;
import java.awt.Font;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.time.TimeSeriesCollection;

public final class GCLAPlot extends XYPlot {

	private final boolean forSlider;
	private final boolean hasLegend;

	public GCLAPlot(boolean forSlider, boolean hasLegend) {
		this.forSlider = forSlider;
		this.hasLegend = hasLegend;
	}

	void init(final TimeSeriesCollection dataset, final GCLAChartRenderer renderer) {
		setBackgroundPaint(Color.white);
		setDataset(dataset);
		setRenderer(renderer);

		final TimeRangeSelectionModel.VisibleTimeRangeModel visibleTimeRangeModel = GCLAContext.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);

        final NumberAxis rangeAxis = new NumberAxis(renderer.getYLabel());
		final ValueAxis domainAxis = new NumberAxis(renderer.getXLabel());
		// Zero margins make the axis span exactly the bounds below, with no padding.
		domainAxis.setLowerMargin(0);
		domainAxis.setUpperMargin(0);
		// Without a registered model, the domain axis keeps its default automatic range.
		if (visibleTimeRangeModel != null) {
			domainAxis.setLowerBound(visibleTimeRangeModel.getMinimum(TimeUnit.NANOSECONDS));
			domainAxis.setUpperBound(visibleTimeRangeModel.getMaximum(TimeUnit.NANOSECONDS));
		}
		// The slider variant strips gridlines, insets, outline and axes so that only the series is
		// drawn.
		if (forSlider) {
			setRangeGridlinesVisible(false);
			setDomainGridlinesVisible(false);
			setInsets(RectangleInsets.ZERO_INSETS);
			setAxisOffset(RectangleInsets.ZERO_INSETS);
			setOutlineVisible(false);
			rangeAxis.setVisible(false);
			domainAxis.setVisible(false);
		} else {
			setRangeGridlinePaint(Color.gray);
			setDomainGridlinePaint(Color.gray);
			setNoDataMessage("No Data");
			setNoDataMessagePaint(Color.LIGHT_GRAY);
			setNoDataMessageFont(new Font("Arial", Font.PLAIN, 50));
		}
		if (hasLegend) {
			// Freezes the legend to the items computed now, so the dataset and renderer have to be
			// set above first.
			setFixedLegendItems(getLegendItems());
		}
		setDomainAxis(domainAxis);
		setRangeAxis(rangeAxis);
	}


	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof GCLAPlot)) {
			return false;
		}
		// The flags that hashCode takes in count are compared too.
		GCLAPlot other = (GCLAPlot) obj;
		return forSlider == other.forSlider && hasLegend == other.hasLegend && super.equals(obj);
	}

	@Override
	public int hashCode() {
		int hash = super.hashCode();
		hash = 47 * hash + (this.forSlider ? 1 : 0);
		hash = 47 * hash + (this.hasLegend ? 1 : 0);
		return hash;
	}
}
