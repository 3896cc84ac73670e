package gclog.model.spi;

import gclog.model.api.GCLogUnits;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A record field read from the column named header, under the group (the upper line of a double
 * header).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GCLogRecordField {
    String group() default "";

    String header();

    GCLogUnits units() default GCLogUnits.NONE;
}
