package com.lanmeno.crs.javaagent.util.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Associates a logger class with a logging channel. The channel's upstreamLevel is the lowest level
 * delivered upstream, unless logging options configure the channel otherwise.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.SOURCE)
public @interface LogChannel {
    // Channel tag. SOURCE retention means the annotation is not visible at runtime.
    String value();
    Logger.Level upstreamLevel() default Logger.Level.ERROR;
}
