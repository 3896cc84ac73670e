package gcla.util.jfreechart;

import java.awt.Shape;

/**
 * The shape an item is drawn with in a graph.
 */
public interface ChartElementShapeProvider<T> {
    Shape getItemShape(T record);
}
