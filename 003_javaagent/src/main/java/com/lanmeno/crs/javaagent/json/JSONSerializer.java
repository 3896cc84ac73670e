package com.lanmeno.crs.javaagent.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public interface JSONSerializer {
    /**
     * Append serialization of the object to given PrintStream
     */
    void serialize(PrintStream output, Object o) throws IOException;

    /**
     * Append serialization of the object to given StringBuilder
     */
    default StringBuilder serialize(StringBuilder sb, Object o) {
        // The whole output is buffered and appended in one go. Both the PrintStream and toString
        // use the platform default charset.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            serialize(new PrintStream(output), o);
        } catch (IOException e) {
            // ignored, whatever was written so far is returned
        }
        return sb.append(output.toString());
    }

    /**
     * Return a serialized string from given object
     */
    default String serialize(Object o) {
        return serialize(new StringBuilder(), o).toString();
    }
}
