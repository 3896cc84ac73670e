package gclog.model.spi;

import gclog.model.api.GCLogUnits;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A record field computed by its parser from the fields named in deps.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GCLogRecordCalculatedField {
    GCLogUnits units() default GCLogUnits.NONE;

    String[] deps() default {};
}
