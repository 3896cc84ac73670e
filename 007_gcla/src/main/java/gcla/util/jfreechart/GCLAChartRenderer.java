/*
 * Renders the data series of one graph definition into a JFreeChart XY plot in one of three modes,
 * and draws the selection, GC event phases and marklines as annotations. Series lines are built as
 * one path per series by the nested state object, which folds all points that fall in the same
 * pixel column into a single vertical stroke. Item shapes are drawn in the secondary pass,
 * skipping items that land on the pixel already drawn for the same series. JFreeChart must call
 * initialise at the start of each paint: it resets the shared pixel positions, refreshes the shape
 * choice and creates the fresh path state that the drawing methods then use.
 */
package gcla.util.jfreechart;

import gcla.api.GCLAConfig;
import gcla.graphs.DataSeries;
import gcla.graphs.GraphDefinition;
import gcla.graphs.GraphTooltipProvider;
import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElement;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.spi.PhasesInfoProvider;
import gcla.ui.Markline;
import gcla.util.Utilities;

import gclog.model.api.Timestamp;
import gclog.model.record.GCRecord;
import gclog.model.spi.GCLogRecord;
import gclog.util.GCLARecordList;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.util.ObjectUtils;
import org.jfree.chart.util.ShapeUtils;
import org.jfree.data.xy.XYDataset;

/**
 * JFreeChart chart renderer for GC model in JFreeChart chart
 */
public final class GCLAChartRenderer extends XYLineAndShapeRenderer {

    /**
     * Chooses what the renderer draws: SLIDER gets thin lines with no item shapes and no
     * annotations, and only MAIN draws labelled markline flags.
     */
    public enum GCLAChartRendererMode {
        MAIN, // main chart renderer
        PREVIEW, // chart preview renderer
        SLIDER, // slider renderer
    };

    /**
     * Six-pixel circle centred on the origin, translated onto the selected point; also returned as
     * the legend shape.
     */
    private static final Shape selectionShape = new Ellipse2D.Double(-3, -3, 6, 6);
    /**
     * Four-pixel circle centred on the origin, used for any record that no GC-specific shape
     * applies to.
     */
    private static final Shape defaultItemShape = new Ellipse2D.Double(-2, -2, 4, 4);
    /**
     * A dash array of {9} gives 9-pixel dashes with 9-pixel gaps at 0.3 width, for the vertical
     * selection line.
     */
    private static final Stroke dashedStroke = new BasicStroke(0.3f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_BEVEL, 0.0f, new float[]{9}, 0.0f);
    private final GraphDefinition graphDefinition;
    private final GCLAChartRendererMode mode;
    /**
     * Supplies the set of visible categories; marks in any other category are not drawn.
     */
    private final MarksModel.MarksCategoryModel logMarklinesVisibilityModel;
    private final MarksModel marksModel;
    private final ChartElementShapeProviderImpl elementShapeProvider;
    /**
     * Indexed by phase position modulo the array length, so with nine phases the eighth phase
     * reuses the first color.
     */
    private static final Color phaseColors[] = {
        // these are CSS-style colors
        Color.decode("#FFC0CB"), // Pink
        Color.decode("#ADFF2F"), // GreenYellow
        Color.decode("#E6E6FA"), // Lavender
        Color.decode("#00FFFF"), // Aqua
        Color.decode("#FFA07A"), // LightSalmon
        Color.decode("#FFD700"), // Gold
        Color.decode("#FFA500"), // Orange
    };

    /**
     * Last drawn pixel position, kept across the items of one series. It is reset when a paint or
     * a series starts and before the marklines are drawn, so none skips on a position left by
     * another or by an earlier paint.
     */
    private double prev_x, prev_y;
    /**
     * The series of the last drawn item; a new series starts with no position to skip on.
     */
    private int prev_series;

    /**
     * Looks up the MarksModel in GCLAContext, so one must be registered before a renderer is
     * built. The shape provider scans the series data once, here. Drawing lines as a path sends
     * every line item through drawPrimaryLineAsPath.
     */
    GCLAChartRenderer(GraphDefinition graphDefinition, GCLAChartRendererMode mode) {
        this.graphDefinition = graphDefinition;
        this.mode = mode;
        this.marksModel = GCLAContext.lookup(MarksModel.class);
        this.elementShapeProvider = new ChartElementShapeProviderImpl(graphDefinition);
        this.logMarklinesVisibilityModel = marksModel.getCategoriesModel();
        setDrawSeriesLineAsPath(true);
    }

    /**
     * Runs at the start of each paint; a new StateImpl per paint keeps path and pixel-column state
     * from leaking between paints.
     */
    @Override
    public XYItemRendererState initialise(Graphics2D g2, Rectangle2D dataArea,
            XYPlot plot, XYDataset data, PlotRenderingInfo info) {
        elementShapeProvider.initialise();
        prev_x = prev_y = Integer.MIN_VALUE;
        prev_series = -1;
        return new StateImpl(info);
    }

    /**
     * Sets the paint without sending a change event, and also fixes line visibility, stroke width
     * and shape visibility by mode, so this call alone gives a series its whole look.
     */
    @Override
    public void setSeriesPaint(int idx, Paint paint) {
        super.setSeriesPaint(idx, paint, false);
        setSeriesLinesVisible(idx, true);
        if (mode == GCLAChartRendererMode.SLIDER) {
            setSeriesStroke(idx, new BasicStroke(1f));
            setSeriesShapesVisible(idx, false);
        } else {
            setSeriesStroke(idx, new BasicStroke(1.2f));
            setSeriesShapesVisible(idx, true);
        }
    }

    /**
     * Fills only when the point's bounds meet the clip, so points scrolled out of view cost
     * nothing.
     */
    private void drawSelectionPoint(Graphics2D g2, double x, double y) {
        Rectangle cb = g2.getClipBounds();
        Shape shape = ShapeUtils.createTranslatedShape(selectionShape, x, y);
        if (cb.intersects(shape.getBounds())) {
            g2.setPaint(Color.black);
            g2.fill(shape);
        }
    }

    /**
     * The domain axis is in nanoseconds: the timestamp is converted to nanoseconds and then to a
     * pixel x on the axis edge.
     */
    private double timestampToXCoord(Timestamp timestamp, Rectangle2D dataArea, ValueAxis domainAxis) {
        double ns = timestamp.getAs(TimeUnit.NANOSECONDS);
        RectangleEdge edge = getPlot().getDomainAxisEdge();
        return domainAxis.valueToJava2D(ns, dataArea, edge);
    }

    /**
     * For each phase at least one pixel wide, fills a translucent band the height of the clip and
     * adds a chart entity whose tooltip is an HTML table of all phases with their durations, the
     * current one highlighted and marked.
     */
    private void drawPhases(Graphics2D g2,
            Rectangle2D dataArea,
            ValueAxis domainAxis,
            PhasesInfoProvider infoProvider,
            PlotRenderingInfo info) {
        Rectangle cb = g2.getClipBounds();
        int cidx = 0;
        GCLogRecord.PhaseInfoList phases = infoProvider.getPhases();
        EntityCollection entityCollection = info.getOwner().getEntityCollection();
        String units = " " + Utilities.getTimeUnitSuffix(phases.getTimeUnits());
        StringBuilder sb = new StringBuilder();
        sb.append("<html><b>").append(phases.getDescription()).append("</b><hr>");
        sb.append("<table cellpadding='0' border='0'>");
        // Length of the shared header; each phase's tooltip truncates back to it and then rebuilds
        // only the rows.
        int init_len = sb.length();

        NumberFormat nf = Utilities.getNumberFormat();
        // Durations always show three decimals, so 1.5 is formatted as 1.500 in the locale's
        // style.
        nf.setMinimumFractionDigits(3);
        nf.setMaximumFractionDigits(3);

        for (GCLogRecord.PhaseInfo curr_phase : phases) {
            double phase_start_x = timestampToXCoord(curr_phase.start, dataArea, domainAxis);
            double phase_end_x = timestampToXCoord(curr_phase.end, dataArea, domainAxis);
            // Narrower phases are skipped, but cidx still advances below, so each phase's color
            // stays tied to its position in the list.
            if (phase_end_x - phase_start_x >= 1) { // min 1 pixel width to show it
                sb.setLength(init_len);
                for (GCLogRecord.PhaseInfo p : phases) {
                    // Each duration is expressed in the phase list's own time units, matching the
                    // suffix in units.
                    double duration = Timestamp.delta(p.end, p.start, phases.getTimeUnits());
                    boolean curr = p.equals(curr_phase);
                    String hls = curr ? "<font color='#774422'>" : "";
                    String hle = curr ? "</font>" : "";
                    String marker = curr ? "&#8226;" : "";
                    sb.append("<tr>");
                    sb.append("<td>").append(marker).append("</td>");
                    sb.append("<td align='left'>");
                    sb.append(hls).append(p.name).append(hle);
                    sb.append("</td>");
                    sb.append("<td align='right' style='padding: 0px 0px 0px 10px'>");
                    sb.append(hls).append(nf.format(duration)).append(units).append(hle);
                    sb.append("</td>");
                    sb.append("<td>").append(marker).append("</td>");
                    sb.append("</tr>");
                }
                sb.append("</table></html>");
                String tooltip = sb.toString();
                // Works on a copy so the translation and the 30% alpha composite never reach g2;
                // the copy is disposed right after the fill.
                Graphics2D tmp = (Graphics2D) g2.create();
                tmp.translate(phase_start_x, cb.y);
                tmp.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
                tmp.setPaint(phaseColors[cidx % phaseColors.length]);
                Rectangle2D.Double fill = new Rectangle2D.Double(
                        0, 0, phase_end_x - phase_start_x, cb.height);
                tmp.fill(fill);
                tmp.dispose();

                // The band was filled in translated coordinates; shifting it back by the same
                // offsets makes the hover area match the band on screen.
                Shape entityShape = ShapeUtils.createTranslatedShape(fill, phase_start_x, cb.y);
                ChartEntity entity = new ChartEntity(entityShape, tooltip);
                entityCollection.add(entity);
            }
            cidx++;
        }
    }

    /**
     * Draws a red dashed line through the whole clip height at the selected element's time, then
     * its phases if DRAW_EVENT_PHASES is active and the element provides phases.
     */
    private void drawSelectionLine(Graphics2D g2,
            Rectangle2D dataArea,
            ValueAxis domainAxis,
            GCLAElement elem,
            PlotRenderingInfo info) {
        Rectangle cb = g2.getClipBounds();
        Graphics2D tmp = (Graphics2D) g2.create();
        double x = timestampToXCoord(elem.getTimestamp(), dataArea, domainAxis);
        tmp.translate(x, cb.y);
        tmp.setPaint(Color.red);
        tmp.setStroke(dashedStroke);
        tmp.drawLine(0, 0, 0, cb.height);
        tmp.dispose();
        if (GCLAConfig.isActive("DRAW_EVENT_PHASES")
                && elem instanceof PhasesInfoProvider) {
            drawPhases(g2, dataArea, domainAxis, (PhasesInfoProvider) elem, info);
        }
    }

    /**
     * Looks up the record by the same series and item indices as the dataset, so dataset order
     * must match the graph data order.
     */
    private Shape getShape(int series, int item) {
        GCLogRecord record = graphDefinition.getGraphData().get(series).getData().get(item);
        return elementShapeProvider.getItemShape(record);
    }

    /**
     * Replaces the superclass shape drawing. Within a series, an item is skipped when its integer
     * pixel equals the last drawn one; for example, items at x 100.2 and 100.7 with the same
     * integer y draw only the first shape and add only its entity.
     */
    @Override
    protected void drawSecondaryPass(
            Graphics2D g2, XYPlot plot, XYDataset dataset,
            int pass, int series, int item, ValueAxis domainAxis,
            Rectangle2D dataArea, ValueAxis rangeAxis,
            CrosshairState crosshairState,
            EntityCollection entities) {
        double x_value = dataset.getXValue(series, item);
        double y_value = dataset.getYValue(series, item);
        // NaN marks a gap in the data; neither a shape nor an entity is made for it.
        if (Double.isNaN(y_value) || Double.isNaN(x_value)) {
            return;
        }

        RectangleEdge xAxisLocation
                = plot.getDomainAxisEdge();
        RectangleEdge yAxisLocation
                = plot.getRangeAxisEdge();
        double x
                = domainAxis.valueToJava2D(x_value, dataArea, xAxisLocation);
        double y
                = rangeAxis.valueToJava2D(y_value, dataArea, yAxisLocation);
        // A new series must not skip on the last position of the previous series.
        if (series != prev_series) {
            prev_series = series;
            prev_x = prev_y = Integer.MIN_VALUE;
        }
        if (((int) prev_x != (int) x) || ((int) prev_y != (int) y)) {
            prev_x = x;
            prev_y = y;

            // standard optimizations done in superclass code - here we must do them manually:
            if (getItemShapeVisible(series, item)) {
                Shape shape = getShape(series, item);
                shape = ShapeUtils.createTranslatedShape(shape, x, y);
                // Shapes outside the data area get no paint and no entity, so they cannot show
                // tooltips.
                if (shape.intersects(dataArea)) {
                    g2.setPaint(getItemPaint(series, item));
                    g2.setStroke(DEFAULT_OUTLINE_STROKE);
                    g2.fill(shape);
                    if (entities != null
                            && getItemCreateEntity(series, item)) {
                        // The entity computes its tooltip only when asked, through the graph's
                        // tooltip provider.
                        entities.add(new XYItemEntityEx(shape, dataset, series, item));
                    }
                }
            }
        }
    }

    /**
     * Converts each item to pixels and feeds it to the state's path builder. On the series' last
     * item, the pending pixel column is flushed, the path is drawn, and the state is cleared for
     * the next series.
     */
    @Override
    protected void drawPrimaryLineAsPath(XYItemRendererState state,
            Graphics2D g2, XYPlot plot, XYDataset dataset, int pass,
            int series, int item, ValueAxis domainAxis, ValueAxis rangeAxis,
            Rectangle2D dataArea) {
        double x_val = dataset.getXValue(series, item);
        double y_val = dataset.getYValue(series, item);

        double x = domainAxis.valueToJava2D(x_val, dataArea, plot.getDomainAxisEdge());
        double y = rangeAxis.valueToJava2D(y_val, dataArea, plot.getRangeAxisEdge());

        StateImpl s = (StateImpl) state;
        s.process(x, y);

        if (item == s.getLastItemIndex()) {
            s.processLast();
            drawFirstPassShape(g2, pass, series, item, s.seriesPath);
            s.reset();
        }
    }

    /**
     * Runs for both layers. The background gets the selection line, its phases and the marklines;
     * the foreground gets the selection point. Nothing is added in SLIDER mode, when the graph has
     * no data, or without rendering info.
     */
    @Override
    public void drawAnnotations(Graphics2D g2, Rectangle2D dataArea,
            ValueAxis domainAxis, ValueAxis rangeAxis,
            Layer layer, PlotRenderingInfo info) {
        super.drawAnnotations(g2, dataArea, domainAxis, rangeAxis, layer, info);
        if (mode == GCLAChartRendererMode.SLIDER) {
            return;
        }
        if (!graphDefinition.hasData()) {
            return;
        }
        if (info == null) {
            return;
        }
        GCLAElement selectedElement = GCLAElementSelectionModel.getInstance().getSelectedElement();
        EntityCollection entities = info.getOwner().getEntityCollection();
        // A selected mark gets no selection line; it is shown instead by the black outline drawn
        // on its markline.
        if ((selectedElement != null) && !(selectedElement instanceof Mark)) {
            switch (layer) {
                case BACKGROUND:
                    drawSelectionLine(g2, dataArea, domainAxis, selectedElement, info);
                    break;
                case FOREGROUND:
                    if (selectedElement instanceof JFreeChartRecordElement) {
                        JFreeChartRecordElement elem = (JFreeChartRecordElement) selectedElement;
                        // Identity check: the point appears only in the chart of the graph the
                        // element came from.
                        if (elem.graphDefinition == graphDefinition) {
                            // The y value is read back from the plot's dataset by the element's
                            // indices, while x comes from its timestamp.
                            double val = getPlot().getDataset().getYValue(elem.seriesIndex, elem.itemIndex);
                            double selection_x = timestampToXCoord(selectedElement.getTimestamp(), dataArea, domainAxis);
                            double selection_y = rangeAxis.valueToJava2D(val, dataArea, getPlot().getRangeAxisEdge());
                            drawSelectionPoint(g2, selection_x, selection_y);
                        }
                    }
                    break;
            }
        }
        if (layer == Layer.BACKGROUND) {
            drawMarklines(g2, dataArea, domainAxis, marksModel.getMarks(), entities);
        }
    }

    private void drawMarklines(Graphics2D g2,
            Rectangle2D dataArea,
            ValueAxis domainAxis,
            Iterable<? extends Mark> marks,
            EntityCollection entities) {
        // draws marklines through entire data area            
        Graphics2D g = (Graphics2D) g2.create();
        Rectangle cb = g.getClipBounds();
        RectangleEdge edge = getPlot().getDomainAxisEdge();

        // Bounds of the flags already drawn in this call, used to push later flags down so labels
        // do not overlap.
        List<Rectangle> flagBoundsList = new ArrayList<>();
        Set<String> visibleCategories = logMarklinesVisibilityModel.getVisibleCategories();
        // Only x is compared for marklines, so only prev_x needs resetting; the first visible mark
        // is then always drawn.
        prev_x = Integer.MIN_VALUE;
        try {
            for (Mark mark : marks) {
                if (!visibleCategories.contains(mark.getCategory())) {
                    continue;
                }
                double ns = mark.getTimestamp().getAs(TimeUnit.NANOSECONDS);
                double x = domainAxis.valueToJava2D(ns, dataArea, edge);
                int y_shift = 0;
                // optimization: draw only seemingly different marklines
                if (((int) prev_x != (int) x) && (!(x < dataArea.getMinX()))) {
                    prev_x = x;
                    // Moves the origin to the top of the markline; the translation is undone after
                    // the shape is drawn.
                    g.translate(x, cb.y);
                    Shape s;
                    if ((mode == GCLAChartRendererMode.MAIN) && Markline.isLabelVisible(mark)) {
                        String text = mark.getLabel();
                        g.setFont(Markline.AttributesProvider.getLabelFont(mark));
                        // Measured in the label's font, which was just set.
                        Rectangle r = g.getFontMetrics().getStringBounds(text, g).getBounds();
                        y_shift = 0;
                        // shift the label flag down until it overlaps no already drawn flag
                        while (true) {
                            boolean hit = false;
                            // y here is relative to the clip top, which holds for every entry in
                            // the list since all share cb.y.
                            Rectangle2D flagBounds = new Rectangle2D.Double(x, y_shift, r.width + 12, r.height + 2);
                            for (Rectangle fb : flagBoundsList) {
                                if (fb.intersects(flagBounds)) {
                                    y_shift += r.height + 3;
                                    hit = true;
                                    break;
                                }
                            }
                            if (!hit) {
                                // One pixel of line over the full clip height, plus a flag up to
                                // width+12 with a notch at width+7; for a label 40 by 14 the flag
                                // reaches x 52, is 16 high, and has its notch at (47, 8).
                                s = new Polygon(new int[]{0, 0, 1, 1, r.width + 12, r.width + 7, r.width + 12, 0},
                                        new int[]{0, cb.height, cb.height, r.height + 2, r.height + 2, r.height / 2 + 1, 0, 0}, 8);
                                g.translate(0, y_shift);
                                flagBoundsList.add(flagBounds.getBounds());
                                g.setPaint(Markline.AttributesProvider.getLineColor(mark));
                                g.fill(s);
                                g.setPaint(Markline.AttributesProvider.getLabelColor(mark));
                                // The text baseline sits 2 pixels above the label height, 4 pixels
                                // right of the line, inside the flag.
                                g.drawString(text, 4, r.height - 2);
                                if (mark.isSelected()) {
                                    g.setPaint(Color.black);
                                    g.draw(s);
                                }
                                // Only the hover area: the line part is widened to span -3 to 6 so
                                // it is easier to point at, and nothing is drawn with it.
                                s = new Polygon(new int[]{-3, -3, 6, 6, r.width + 12, r.width + 7, r.width + 12, -3},
                                        new int[]{0, cb.height, cb.height, r.height + 2, r.height + 2, r.height / 2 + 1, 0, 0}, 8);
                                break;
                            }
                        }
                    } else {
                        g.setPaint(Markline.AttributesProvider.getLineColor(mark));
                        // The drawn line is one pixel wide, while the hover area set below spans
                        // six pixels around it.
                        s = new Rectangle2D.Double(0, 0, 1, cb.height);
                        g.fill(s);
                        if (mark.isSelected()) {
                            g.setPaint(Color.black);
                            g.draw(s);
                        }
                        s = new Rectangle2D.Double(-3, 0, 6, cb.height);
                    }
                    // Undoes both translations; y_shift stays zero for unlabelled marklines.
                    g.translate(-x, -cb.y - y_shift);
                    // The entity needs plot coordinates, so the hover shape is moved by the same
                    // offsets the drawing used.
                    AffineTransform tr = AffineTransform.getTranslateInstance(x, cb.y + y_shift);
                    Shape shape = tr.createTransformedShape(s);
                    entities.add(new Markline(shape, mark));
                }
            }
        } finally {
            // Disposing in finally releases the graphics copy even if a mark or its attributes
            // throw.
            g.dispose();
        }
    }

    /**
     * Every series shows the selection circle in the legend, whatever shape its items use.
     */
    @Override
    public Shape getLegendShape(int series) {
        return selectionShape;
    }

    /**
     * Entities are added directly in drawSecondaryPass, so any superclass path that reaches here
     * ends with an InternalError.
     */
    @Override // This addEntity implementation is prohibited
    protected final void addEntity(EntityCollection entities, Shape hotspot,
            XYDataset dataset, int series, int item,
            double entityX, double entityY) {
        throw new InternalError("Should not be called");
    }

    String getXLabel() {
        return graphDefinition.getXLabel();
    }

    String getYLabel() {
        return graphDefinition.getYLabel();
    }

    /**
     * Beyond the superclass state, only the graph definition and the mode are compared; hashCode
     * uses the same two fields, so the two stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GCLAChartRenderer)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }

        final GCLAChartRenderer that = (GCLAChartRenderer) obj;
        return ObjectUtils.equal(this.graphDefinition, that.graphDefinition)
                && ObjectUtils.equal(this.mode, that.mode);
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 19 * hash + Objects.hashCode(this.graphDefinition);
        hash = 19 * hash + Objects.hashCode(this.mode);
        return hash;
    }

    /**
     * Tooltips come from the graph definition's provider at hover time and are null when it has
     * none.
     */
    private class XYItemEntityEx extends XYItemEntity {

        public XYItemEntityEx(Shape area, XYDataset dataset, int series, int item) {
            super(area, dataset, series, item, null, null);
        }

        @Override
        public String getToolTipText() {
            GraphTooltipProvider tooltipProvider = graphDefinition.getTooltipProvider();
            if (tooltipProvider == null) {
                return null;
            }
            NumberAxis rangeAxis = (NumberAxis) getPlot().getRangeAxis();
            double size = rangeAxis.getTickUnit().getSize();
            // The fraction digits follow the tick size: 0.01 gives log10 of -2 and so 2 digits,
            // while 50 gives floor(1.69) = 1 and so -1.
            int valueFractionDigits = -(int) Math.floor(Math.log10(size));
            return tooltipProvider.getTooltip(graphDefinition, getSeriesIndex(), getItem(),
                    valueFractionDigits);
        }
    }

    /**
     * Builds the series path in pixel space, folding every point that shares an integer x column
     * into one vertical segment from its minimum to its maximum y.
     */
    private static class StateImpl extends XYLineAndShapeRenderer.State {

        private double prev_x, prev_y;
        /**
         * Lowest and highest y seen so far in the current pixel column.
         */
        private double prev_min_y, prev_max_y = Float.MIN_VALUE;
        private boolean multiple_points_on_same_x;

        public StateImpl(PlotRenderingInfo info) {
            super(info);
            prev_min_y = Float.MAX_VALUE;
        }

        @Override
        public void startSeriesPass(XYDataset dataset, int series, int firstItem,
                int lastItem, int pass, int passCount) {
            super.startSeriesPass(dataset, series, firstItem, lastItem, pass, passCount);
            // Each series pass starts with an empty path and no pending column.
            reset();
        }

        // X/Y values should already be converted to pixel values
        private void process(double x, double y) {
            // A NaN pixel value marks a gap in the data.
            if (Double.isNaN(x) || Double.isNaN(y)) {
                // The column before the gap is closed here, so no line bridges the gap.
                processLast();
                multiple_points_on_same_x = false;
                setLastPointGood(false);
                return;
            }
            if (isLastPointGood()) {
                // On entering a new column, a column that held several points is drawn as its
                // min-to-max span, and the pen moves back to its last y. For example, with the
                // column's first point at x 10.1, y values 5, 9 and 2 at x 10.6 and 10.9 give a
                // span of 2 to 9, then a line from (10.1, 2) to the next column.
                if ((int) prev_x != (int) x) {
                    if (multiple_points_on_same_x) {  // process previous point
                        seriesPath.moveTo(prev_x, prev_min_y);
                        seriesPath.lineTo(prev_x, prev_max_y);
                        seriesPath.moveTo(prev_x, prev_y);
                    }
                    seriesPath.lineTo(x, y);
                    prev_x = x;
                    prev_min_y = prev_max_y = y;
                    multiple_points_on_same_x = false;
                } else {
                    prev_y = y;
                    prev_max_y = Math.max(prev_max_y, y);
                    prev_min_y = Math.min(prev_min_y, y);
                    multiple_points_on_same_x = true;
                }
            } else {
                seriesPath.moveTo(x, y);
            }
            setLastPointGood(true);
        }

        /**
         * Draws the span of a column still pending, which process only draws once a later column
         * begins.
         */
        private void processLast() {
            if (multiple_points_on_same_x) {  // process previous point
                seriesPath.moveTo(prev_x, prev_min_y);
                seriesPath.lineTo(prev_x, prev_max_y);
            }
        }

        /**
         * Clears the column state and empties the path; prev_x at MIN_VALUE makes the next point
         * count as a new column.
         */
        private void reset() {
            multiple_points_on_same_x = false;
            prev_x = Integer.MIN_VALUE;
            seriesPath.reset();
        }
    }

    /**
     * Picks each item's shape from the kind of GC record, when that feature is on and applies to
     * the graph.
     */
    private static class ChartElementShapeProviderImpl implements ChartElementShapeProvider<GCLogRecord> {

        private final Shape ntoShape = new Ellipse2D.Double(-3, -3, 6, 6);
        private final Shape oldShape = new Rectangle2D.Double(-3, -3, 6, 6);
        private final boolean applicable;
        private boolean active = false;

        public ChartElementShapeProviderImpl(GraphDefinition gd) {
            boolean hasGCRecords = false;
            // Only the first record of each series is checked; one series starting with a GCRecord
            // is enough to make the provider applicable.
            for (DataSeries ds : gd.getGraphData()) {
                GCLARecordList<GCLogRecord> records = ds.getData();
                if (!records.isEmpty()) {
                    if (records.get(0) instanceof GCRecord) {
                        hasGCRecords = true;
                    }
                }
            }
            applicable = hasGCRecords;
        }

        @Override
        public Shape getItemShape(GCLogRecord record) {
            // Nto is tested before old, so a record that is both gets the circle rather than the
            // square.
            if (active && record instanceof GCRecord) {
                GCRecord gcInfo = (GCRecord) record;
                if (gcInfo.isNto()) {
                    return ntoShape;
                }
                if (gcInfo.isOld()) {
                    return oldShape;
                }
            }
            return defaultItemShape;
        }

        private void initialise() {
            // The config flag is read again on each paint, so toggling it takes effect on the next
            // repaint.
            active = applicable && GCLAConfig.isActive("USE_GC_TYPE_SPECIFIC_SHAPES");
        }
    }
}
