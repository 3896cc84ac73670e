package gcla.graphs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One graph: its series over the elapsed time of the log. Graphs are shown in the order of their
 * positions, then as they are written.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GraphDescription {
    String title();

    String xlabel() default "Elapsed Time";

    String ylabel();

    int position() default 0;

    /**
     * Turns the values into the texts of the value axis; the interface itself means none.
     */
    Class<? extends GCLogRecordLabelConverter> labelconverter() default GCLogRecordLabelConverter.class;

    GraphSeries[] series();
}
