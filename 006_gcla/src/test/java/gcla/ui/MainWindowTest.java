/*
 * Tests the main window's graphs without showing a window. The sample log is opened once, and
 * MainWindow.createTabs builds the tabs and collects every ChartPanel into charts. Each test finds
 * charts by tab index and title, renders them into images and reads the entities that rendering
 * leaves in a ChartRenderingInfo. They cover tab order, series values after unit conversion, mark
 * lines on every chart, selection tooltips and plugin versions. The context, marks model and
 * selection model are shared by all tests, so a test that adds a mark or selects an element undoes
 * it.
 */
package gcla.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.GCLog;
import gcla.plugin.spi.GCLAPlugin;
import gcla.util.Version;
import gcla.impl.gc.GCAndSafepointGraphsDescription;
import gcla.util.jfreechart.JFreeChartRecordElement;

import gclog.model.record.SysinfoRecord;
import gclog.model.spi.GCLogRecord;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.XYPlot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window's graphs, built headless as the window builds them, and drawn into images to read
 * their entities.
 */
class MainWindowTest {

    @TempDir
    static Path configDir;
    static GCLog log;
    static JTabbedPane tabs;
    /**
     * Filled by createTabs in openSample and read by the tests that must visit every chart.
     */
    static final List<ChartPanel> charts = new ArrayList<>();

    @BeforeAll
    static void openSample() throws Exception {
        // Set before GCLAContext.open so that state such as saved marks goes to the temporary
        // directory.
        System.setProperty("gcla.configDir", configDir.toString());
        log = new GCLog(Path.of("sample/sample-gc.log"));
        GCLAContext.open(log);
        tabs = MainWindow.createTabs(log, charts);
    }

    /**
     * Entities exist only after a render, so each call reflects the chart's current marks and
     * selection.
     */
    private static List<ChartEntity> draw(JFreeChart chart) {
        ChartRenderingInfo info = new ChartRenderingInfo();
        chart.createBufferedImage(900, 500, info);
        List<ChartEntity> entities = new ArrayList<>();
        info.getEntityCollection().getEntities().forEach(e -> entities.add((ChartEntity) e));
        return entities;
    }

    private static JFreeChart chart(int tab, String title) {
        // Each tab is expected to be a JScrollPane whose view is a JPanel holding only
        // ChartPanels; any other component fails the casts.
        JPanel panel = (JPanel) ((JScrollPane) tabs.getComponentAt(tab)).getViewport().getView();
        for (java.awt.Component c : panel.getComponents()) {
            JFreeChart chart = ((ChartPanel) c).getChart();
            if (chart.getTitle().getText().equals(title)) {
                return chart;
            }
        }
        // Names the missing title so that a failed lookup says which chart was expected.
        throw new AssertionError(title);
    }

    @Test
    void windowHasOneTabPerCategoryInPositionOrder() {
        assertEquals(List.of("GC and Safepoint", "Heuristics", "CGroup"), List.of(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2)));
        JPanel gc = (JPanel) ((JScrollPane) tabs.getComponentAt(0)).getViewport().getView();
        List<String> titles = java.util.Arrays.stream(gc.getComponents()).map(c -> ((ChartPanel) c).getChart().getTitle().getText()).collect(Collectors.toList());
        assertEquals(List.of("Application Thread Allocation Delayed", "Pause Duration", "Pause Duration Outside of TTSP", "Pause Details",
                "Promoted and Long Checkpoint Details", "Suspend"), titles);
        // Six charts on the GC and Safepoint tab plus eight and four on the other two tabs.
        assertEquals(6 + 8 + 4, charts.size());
    }

    @Test
    void graphsShowTheirSeriesInTheUnitsTheDescriptionsAskWithLabelConverters() {
        SysinfoRecord first = log.getRecords(SysinfoRecord.class).get(0);
        XYPlot memory = chart(2, "Memory Use").getXYPlot();
        // Series 1 of Memory Use is in megabytes, e.g. 1048576 bytes plot as 1.0. The X value is
        // the record's time in nanoseconds, checked within 1.
        assertEquals(first.cg_mem_usage_bytes / (1024 * 1024), memory.getDataset().getYValue(1, 0), 1e-9);
        assertEquals(first.getEventTimestamp().getAs(java.util.concurrent.TimeUnit.NANOSECONDS), memory.getDataset().getXValue(1, 0), 1);
        // CPU use is plotted in seconds, so the value read in milliseconds is divided by 1000.
        assertEquals(first.cg_cpu_usage_ms / 1000, chart(2, "CPU Use").getXYPlot().getDataset().getYValue(0, 0), 1e-9);
        XYPlot pauses = chart(0, "Pause Duration").getXYPlot();
        // The last of the 15 series gathers safepoints whose operation has no series of its own,
        // and the sample is expected to give it 3 points.
        assertEquals(15, pauses.getDataset().getSeriesCount());
        assertEquals("Other Safepoint Pause", pauses.getDataset().getSeriesKey(14));
        assertEquals(3, pauses.getDataset().getItemCount(14));
        NumberAxis reasons = (NumberAxis) chart(1, "Reason Code").getXYPlot().getRangeAxis();
        // The axis format turns reason-code values into names, so the tick at 1.0 reads "Time to
        // OOM".
        assertEquals("Time to OOM", reasons.getNumberFormatOverride().format(1.0));
    }

    @Test
    void userMarkShowsOnEveryGraphAfterRepaintsAndCanBeRemoved() {
        MarksModel marks = GCLAContext.lookup(MarksModel.class);
        JFreeChart cpu = chart(2, "CPU Use");
        List<SysinfoRecord> records = log.getRecords(SysinfoRecord.class);
        GCLogRecord last = records.get(records.size() - 1);
        // Placed at the last Sysinfo record's time, so the mark falls inside every chart's time
        // range.
        Mark mark = new Mark(last.getEventTimestamp(), Mark.USER_CATEGORY, last.getLogLineNumber(), "last", true);
        marks.addMark(mark);
        for (ChartPanel panel : charts) {
            // The first render acts as a repaint, and the assertion reads the entities of the
            // second.
            draw(panel.getChart());
            // Compares by identity, so the entity must refer to this very Mark object.
            assertTrue(draw(panel.getChart()).stream().anyMatch(e -> e instanceof Markline && ((Markline) e).getMark() == mark),
                    panel.getChart().getTitle().getText());
        }
        // The label's flag, from 3 pixels left of the line to 12 past the label, fits the label's own font.
        java.awt.Graphics2D g = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics();
        // Measures the label with the font the mark line uses, drawn on a 1x1 image so no screen
        // is needed.
        int labelWidth = g.getFontMetrics(Markline.AttributesProvider.getLabelFont(mark)).getStringBounds("last", g).getBounds().width;
        ChartEntity flag = draw(cpu).stream().filter(e -> e instanceof Markline).findFirst().orElseThrow();
        // 3 pixels before the line plus 12 after the label gives labelWidth + 15, allowing 1 pixel
        // for rounding.
        assertEquals(labelWidth + 15, flag.getArea().getBounds().width, 1);
        marks.removeMark(mark);
        assertFalse(draw(cpu).stream().anyMatch(e -> e instanceof Markline));
    }

    @Test
    void selectedPointShowsItsSelectionLinePhasesAndTooltip() {
        JFreeChart delays = chart(0, "Application Thread Allocation Delayed");
        // Before any selection no tooltip shows the phases.
        assertTrue(draw(delays).stream().noneMatch(e -> e.getToolTipText() != null && e.getToolTipText().contains("Relocate")));
        // Picks series 0, item 2 of the first GC and Safepoint graph definition, whose record
        // supplies the Mark and Relocate phases.
        JFreeChartRecordElement element = JFreeChartRecordElement.of(new GCAndSafepointGraphsDescription().getGraphDefinitions(log).get(0), 0, 2);
        GCLAElementSelectionModel.getInstance().setSelectedElement(element);
        List<ChartEntity> entities = draw(delays);
        assertTrue(entities.stream().anyMatch(e -> e.getToolTipText() != null && e.getToolTipText().contains("Mark")
                && e.getToolTipText().contains("Relocate")));
        XYItemEntity item = (XYItemEntity) entities.stream().filter(e -> e instanceof XYItemEntity
                && ((XYItemEntity) e).getSeriesIndex() == 0 && ((XYItemEntity) e).getItem() == 2).findFirst().orElseThrow();
        assertTrue(item.getToolTipText().contains("New GC App Thread Alloc Delay Average"), item.getToolTipText());
        assertTrue(item.getToolTipText().contains("log line " + element.getRecord().getLogLineNumber()), item.getToolTipText());
        // Clears the shared selection so that later renders in other tests show no selection.
        GCLAElementSelectionModel.getInstance().setSelectedElement(null);
    }

    @Test
    void aboutListsEachPluginsVersion() {
        // Exactly one plugin is expected in the lookup, with its version taken from
        // Version.VERSION.
        List<String> versions = GCLAContext.getLookup().lookupAll(GCLAPlugin.class).stream().map(GCLAPlugin::getVersion).collect(Collectors.toList());
        assertEquals(List.of("Graphs (Heuristics, CGroup, GC and Safepoint): " + Version.VERSION), versions);
        // The logo must be on the classpath, under the path it is loaded from.
        assertTrue(gcla.actions.AboutAction.class.getResource("/gcla/resources/azlogo.48x48.png") != null);
    }
}
