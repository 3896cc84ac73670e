/*
 * Routes each line of the cloud's answer to the listeners registered for its request type.
 * addListener files consumers in a static map keyed by class. handle parses the line as a
 * VmJarInfoRequest, and notifyListeners passes the result to every consumer filed under that
 * class. The map and its lists are shared across threads, so registration may happen before or
 * during handling. A parse failure, or a RuntimeException thrown by a listener, is logged at debug
 * level and dropped instead of reaching the caller.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.jars.VmJarInfoRequestSupport;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands the requests that the cloud sends in its answers to their listeners.
 */
public final class ServerRequestsService {

    private static final Logger logger = Logger.getLogger(ServerRequestsService.class);
    private static final Map<Class<?>, List<Consumer<?>>> listeners = new ConcurrentHashMap<>();

    private ServerRequestsService() {
    }

    public static <T> void addListener(Class<T> requestType, Consumer<T> listener) {
        // computeIfAbsent creates the list only once per type. A CopyOnWriteArrayList lets
        // notifyListeners iterate while another thread adds a listener.
        listeners.computeIfAbsent(requestType, type -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Hands the request of one line of the cloud's answer to its listeners.
     */
    public static void handle(String line) {
        try {
            VmJarInfoRequestSupport.VmJarInfoRequest request = VmJarInfoRequestSupport.VmJarInfoRequest.parse(line);
            // Null from parse means the line is not a request this service knows, which is not
            // treated as an error.
            if (request == null) {
                logger.debug("Unknown request from the cloud: %s", line);
                return;
            }
            notifyListeners(VmJarInfoRequestSupport.VmJarInfoRequest.class, request);
        } catch (RuntimeException e) {
            logger.debug("Invalid request from the cloud: %s, %s", line, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void notifyListeners(Class<T> type, T request) {
        // A type with no listeners gives an empty list, so the request is dropped. The unchecked
        // cast holds because addListener only files a Consumer<T> under Class<T>.
        for (Consumer<?> listener : listeners.getOrDefault(type, java.util.Collections.emptyList())) {
            ((Consumer<T>) listener).accept(request);
        }
    }
}
