/*
 * Creates a temp file in the JVM temp directory after checking that the directory exists, is a
 * directory and is writable, so each failure gets its own IOException message.
 */
package com.lanmeno.crs.javaagent.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileUtils {

    public static Path createTempFile(String fileName, String extension) throws IOException {
        Path tmpFolderPath = Paths.get(System.getProperty("java.io.tmpdir"));
        if (!Files.exists(tmpFolderPath)) {
            throw new IOException("Cannot create tmp file - folder does not exist, path=" + tmpFolderPath);
        }
        if (!Files.isDirectory(tmpFolderPath)) {
            throw new IOException("Cannot create tmp file - not a directory, path=" + tmpFolderPath);
        }
        if (!Files.isWritable(tmpFolderPath)) {
            throw new IOException("Cannot create tmp file - no write permission, path=" + tmpFolderPath);
        }
        // fileName becomes the prefix and extension the suffix; the JDK inserts a random part
        // between them and uses ".tmp" when extension is null.
        return Files.createTempFile(fileName, extension);
    }
}
