package gcla.graphs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The graphs of one category (a tab of the window), on a GraphsDefinitionProvider. Categories are
 * shown in the order of their positions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GraphsDescription {
    String category();

    int position() default 0;

    GraphDescription[] graphs();
}
