/*
 * Receives events from a file tailer; only handle(line, length) must be implemented, the other
 * events default to doing nothing.
 */
package com.lanmeno.crs.javaagent.client.service;

public interface FileTailerListener {
    default void fileNotFound() {}

    default void fileRotated(String fileDetails) {}

    default void eofReached() {}

    void handle(byte[] line, int length);

    default void handle(Exception ex) {}

    default void interrupted() {}
}
