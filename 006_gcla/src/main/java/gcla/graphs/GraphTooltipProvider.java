package gcla.graphs;

/**
 * The tooltip of a graph's item.
 */
public interface GraphTooltipProvider {
    String getTooltip(GraphDefinition graphDefinition, int seriesIndex, int itemIndex, int valueFractionDigits);
}
