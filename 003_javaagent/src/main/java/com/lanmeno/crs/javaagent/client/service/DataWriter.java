/*
 * Writes its data to a given stream; handleException defaults to doing nothing.
 */
package com.lanmeno.crs.javaagent.client.service;

import java.io.IOException;
import java.io.OutputStream;

public interface DataWriter {
    void writeData(OutputStream outputStream) throws IOException;

    default void handleException(Exception ex) {}
}
