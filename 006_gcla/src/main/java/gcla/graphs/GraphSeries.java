package gcla.graphs;

import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogRecord;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One series: a field of the records of the source type, shown in inUnits (NONE: the field's own
 * units), of the records that pass the filter (a boolean method of the record) and whose
 * filter_field equals filter_value.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GraphSeries {
    String color();

    Class<? extends GCLogRecord> source();

    String field();

    GCLogUnits inUnits() default GCLogUnits.NONE;

    String label();

    String filter() default "";

    String filter_field() default "";

    String filter_value() default "";
}
