package com.lanmeno.crs.forwarder;

import io.netty.handler.codec.http.HttpMessage;

import java.util.UUID;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * Forwarder session which starts when the forwarder is started
 */
public class ForwarderSession {

    private static final String HEADER_FORWARDER_SESSION_ID = "x-forwarder-session-id";
    /**
     * Static and shared by all threads; it stays null until startSession is called.
     */
    private static String sessionId;

    private ForwarderSession() {
    }

    /**
     * Start a new session and generate new session identifier
     * @return started session id
     */
    public static String startSession() {
        // Each call replaces the previous id with a new random UUID.
        sessionId = UUID.randomUUID().toString();
        // The calling thread's loggers may have been created before the session started.
        LoggerFactory.registerSessionId();
        return sessionId;
    }

    /**
     * Adds session id header to the transferred HTTP message
     */
    public static void addSessionHeader(HttpMessage message) {
        // add() appends, so any values of this header already present are kept.
        if (message.headers() != null) {
            message.headers().add(HEADER_FORWARDER_SESSION_ID, sessionId);
        }
    }

    /**
     * @return current session id
     */
    public static String sessionId() {
        return sessionId;
    }

    /**
     * Logger instance getter which registers the session id in the logging MDC
     */
    public static class LoggerFactory {

        public static ILoggerFactory getILoggerFactory() {
            return org.slf4j.LoggerFactory.getILoggerFactory();
        }

        public static Logger getLogger(Class<?> clazz) {
            // Each logger lookup re-registers the session id on the calling thread's MDC.
            registerSessionId();
            return org.slf4j.LoggerFactory.getLogger(clazz);
        }

        public static Logger getLogger(String name) {
            registerSessionId();
            return org.slf4j.LoggerFactory.getLogger(name);
        }

        private static void registerSessionId() {
            String sessionId = ForwarderSession.sessionId();
            // The MDC is per thread, and clearing it drops every other MDC key on this thread
            // before the session id is set.
            MDC.clear();
            MDC.put("sessionId", sessionId);
        }
    }
}
