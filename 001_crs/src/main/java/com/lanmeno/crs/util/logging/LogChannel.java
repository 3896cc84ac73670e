package com.lanmeno.crs.util.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines setting of named channel.
 *
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface LogChannel {
    /**
     * Name of channel.
     */
    String value();

    /**
     * Upstream level of this channel.
     */
    Logger.Level upstreamLevel() default Logger.Level.ERROR;
}
