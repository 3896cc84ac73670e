/*
 * Builds the analyser's frame with a File menu to open a log and a Help menu. Each open reads the
 * log, makes it current in GCLAContext, clears the selection and replaces the tab pane with one
 * built from the graph providers. Every chart in the tabs is kept in chartPanels, so a change of
 * selection or of marks repaints them all. Clicks on a chart go to MarksAndSelection, which reads
 * the current MarksModel at click time and changes either the shared selection or the marks.
 */
package gcla.ui;

import gcla.actions.AboutAction;
import gcla.graphs.GraphDefinition;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.marks.Mark;
import gcla.marks.MarksModel;
import gcla.model.GCLAContext;
import gcla.model.GCLAElementSelectionModel;
import gcla.model.GCLog;
import gcla.util.Version;
import gcla.util.jfreechart.GCLAChartFactory;
import gcla.util.jfreechart.GCLAChartRenderer;
import gcla.util.jfreechart.JFreeChartRecordElement;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.entity.XYItemEntity;

/**
 * The analyser's window: one tab for each graph category of the open log.
 */
public final class MainWindow extends JFrame {

    /**
     * Holds the charts of the current tabs and is refilled on each open; repaintCharts walks this
     * list.
     */
    private final List<ChartPanel> chartPanels = new ArrayList<>();
    private JTabbedPane tabs = new JTabbedPane();

    public MainWindow() {
        super(Version.JARFILE_NAME);
        JMenuBar menuBar = new JMenuBar();
        JMenu file = new JMenu("File");
        JMenuItem open = new JMenuItem("Open...");
        open.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                open(chooser.getSelectedFile().toPath());
            }
        });
        file.add(open);
        menuBar.add(file);
        JMenu help = new JMenu("Help");
        help.add(AboutAction.getMenuPresenter());
        menuBar.add(help);
        setJMenuBar(menuBar);
        add(tabs);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1280, 900);
        // Registered once for the window's life; the selection model is shared across logs, so
        // this listener serves every log opened.
        GCLAElementSelectionModel.getInstance().addChangeListener(e -> repaintCharts());
    }

    public void open(Path path) {
        try {
            GCLog log = new GCLog(path);
            // Must come before the MarksModel lookup below, which then finds the model
            // GCLAContext.open created for this log.
            GCLAContext.open(log);
            // A point selected in the previous log is not one of this log's.
            GCLAElementSelectionModel.getInstance().setSelectedElement(null);
            // Each new log's MarksModel gets this listener; the repaint goes through invokeLater,
            // so it runs on the event dispatch thread whichever thread changed the marks.
            GCLAContext.lookup(MarksModel.class).addChangeListener(e -> SwingUtilities.invokeLater(this::repaintCharts));
            // Emptied before createTabs refills it, so the old log's charts are no longer
            // repainted.
            chartPanels.clear();
            // The old pane is swapped for a new one, and revalidate below lays the frame out
            // again.
            remove(tabs);
            tabs = createTabs(log, chartPanels);
            add(tabs);
            setTitle(Version.JARFILE_NAME + " - " + path);
            revalidate();
        } catch (IOException e) {
            // GCLog throws before GCLAContext.open, so a log that cannot be read leaves the
            // previous log, tabs and selection as they were; lines that fail to parse do not land
            // here.
            JOptionPane.showMessageDialog(this, "Cannot read " + path + ": " + e.getMessage(), "Open", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * One tab for each category, in the order of their positions, holding the category's graphs
     * of the open log.
     */
    static JTabbedPane createTabs(GCLog log, List<ChartPanel> chartPanels) {
        JTabbedPane tabs = new JTabbedPane();
        // The services come from one ServiceLoader pass that is reused for every log, and they are
        // copied into a list because the collection is sorted next.
        List<GraphsDefinitionProvider> providers = new ArrayList<>(GCLAContext.getLookup().lookupAll(GraphsDefinitionProvider.class));
        // Lower positions come first; List.sort is stable, so providers with equal positions keep
        // their lookup order.
        providers.sort(Comparator.comparingInt(GraphsDefinitionProvider::getPosition));
        for (GraphsDefinitionProvider provider : providers) {
            List<GraphDefinition> graphs = provider.getGraphDefinitions(log);
            // Zero rows and two columns lay the graphs out two to a row in as many rows as needed,
            // e.g. five graphs give three rows.
            JPanel panel = new JPanel(new GridLayout(0, 2));
            for (GraphDefinition graph : graphs) {
                ChartPanel chartPanel = new ChartPanel(GCLAChartFactory.createChart(graph, GCLAChartRenderer.GCLAChartRendererMode.MAIN));
                chartPanel.setPreferredSize(new Dimension(600, 400));
                // The right button adds and removes marks instead of the chart's own menu.
                chartPanel.setPopupMenu(null);
                // Each chart gets its own listener bound to its graph, so a clicked item's indexes
                // are read against that graph's series.
                chartPanel.addChartMouseListener(new MarksAndSelection(chartPanel, graph));
                chartPanels.add(chartPanel);
                panel.add(chartPanel);
            }
            tabs.addTab(provider.getCategory(), new JScrollPane(panel));
        }
        return tabs;
    }

    private void repaintCharts() {
        // Redraws every chart of the current tabs with the current selection and marks.
        chartPanels.forEach(panel -> panel.getChart().fireChartChanged());
    }

    /**
     * A click on an item selects it, on a markline its mark; the popup adds a user mark at an item
     * or removes the mark of a markline.
     */
    private static final class MarksAndSelection implements ChartMouseListener {

        private final ChartPanel chartPanel;
        private final GraphDefinition graph;

        MarksAndSelection(ChartPanel chartPanel, GraphDefinition graph) {
            this.chartPanel = chartPanel;
            this.graph = graph;
        }

        @Override
        public void chartMouseClicked(ChartMouseEvent event) {
            // Looked up on each click, so the listener works with the MarksModel of whichever log
            // is open at that moment.
            MarksModel marks = GCLAContext.lookup(MarksModel.class);
            if (event.getEntity() instanceof XYItemEntity) {
                XYItemEntity item = (XYItemEntity) event.getEntity();
                // The entity's series and item indexes locate the record in the graph's data.
                JFreeChartRecordElement element = JFreeChartRecordElement.of(graph, item.getSeriesIndex(), item.getItem());
                if (SwingUtilities.isRightMouseButton(event.getTrigger())) {
                    JPopupMenu popup = new JPopupMenu();
                    JMenuItem add = new JMenuItem("Add Mark...");
                    add.addActionListener(e -> {
                        String label = JOptionPane.showInputDialog(chartPanel, "Label of the mark:");
                        // JOptionPane returns null on cancel; an empty label still adds a mark,
                        // which then shows no label flag.
                        if (label != null) {
                            // The mark sits at the item's event time and keeps the record's log
                            // line number.
                            marks.addMark(new Mark(element.getTimestamp(), Mark.USER_CATEGORY, element.getRecord().getLogLineNumber(), label, true));
                        }
                    });
                    popup.add(add);
                    popup.show(chartPanel, event.getTrigger().getX(), event.getTrigger().getY());
                } else {
                    GCLAElementSelectionModel.getInstance().setSelectedElement(element);
                }
            } else if (event.getEntity() instanceof Markline) {
                Mark mark = ((Markline) event.getEntity()).getMark();
                if (SwingUtilities.isRightMouseButton(event.getTrigger())) {
                    JPopupMenu popup = new JPopupMenu();
                    JMenuItem remove = new JMenuItem("Remove Mark");
                    remove.addActionListener(e -> marks.removeMark(mark));
                    popup.add(remove);
                    popup.show(chartPanel, event.getTrigger().getX(), event.getTrigger().getY());
                } else {
                    // Only the clicked mark is left selected; the match is by identity.
                    marks.getMarks().forEach(m -> m.setSelected(m == mark));
                    // The mark then becomes the shared selection, in the same way as a chart item.
                    GCLAElementSelectionModel.getInstance().setSelectedElement(mark);
                }
            }
        }

        @Override
        public void chartMouseMoved(ChartMouseEvent event) {
        }
    }
}
