package gcla.ui;

import gcla.marks.Mark;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.entity.ChartEntity;

/**
 * The area of a mark's line in a graph; its tooltip names the mark.
 */
public final class Markline extends ChartEntity {

    private final Mark mark;

    public Markline(Shape area, Mark mark) {
        super(area, mark.getLabel() + " (" + mark.getTimestamp().getAs(TimeUnit.SECONDS) + " s, line " + mark.getLogLineNumber() + ")");
        this.mark = mark;
    }

    public Mark getMark() {
        return mark;
    }

    /**
     * Marks with a label show it in a flag at the top of their line.
     */
    public static boolean isLabelVisible(Mark mark) {
        return !mark.getLabel().isEmpty();
    }

    /**
     * The colors of the marks: one of its own for each category, in the order categories appear.
     */
    public static final class AttributesProvider {

        private static final Color[] COLORS = {Color.decode("#D91414"), Color.decode("#3774A6"), Color.decode("#92AB61"),
                Color.decode("#826B9A"), Color.decode("#DF833E")};
        private static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        private static final Map<String, Color> categoryColors = new HashMap<>();

        private AttributesProvider() {
        }

        /**
         * Forgets the categories' colors, for a newly opened log.
         */
        public static synchronized void reset() {
            categoryColors.clear();
        }

        public static synchronized Color getLineColor(Mark mark) {
            return categoryColors.computeIfAbsent(mark.getCategory(), c -> COLORS[categoryColors.size() % COLORS.length]);
        }

        public static Color getLabelColor(Mark mark) {
            return Color.white;
        }

        public static Font getLabelFont(Mark mark) {
            return LABEL_FONT;
        }
    }
}
