package gclog.model.spi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the markers, the first token of a log line, of a record's header lines and data lines.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GCLogDataRecord {
    String header_marker();

    String data_marker();

    String propertyFile() default "";
}
