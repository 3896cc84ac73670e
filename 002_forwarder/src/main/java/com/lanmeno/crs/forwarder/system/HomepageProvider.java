/*
 * Reads the bundled /public/index.html once into a byte array and returns that same array to every
 * caller.
 */
package com.lanmeno.crs.forwarder.system;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * A helper class loading the home page resource into memory on the forwarder start.
 */
class HomepageProvider {

    private static final String HOMEPAGE_HTML = "/public/index.html";

    private final byte[] homepage;

    HomepageProvider() {
        // Load homepage into memory on provider initialization
        try (var html = getClass().getResourceAsStream(HOMEPAGE_HTML)) {
            // A missing resource throws NullPointerException with the message "html", and read
            // errors become RuntimeException, so construction fails instead of yielding an empty
            // page.
            homepage = readStream(Objects.requireNonNull(html, "html"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] readBuffer = new byte[1024];
        int length;
        // Copies in 1024-byte steps until read returns -1; a 2500-byte page takes reads of 1024,
        // 1024 and 452 bytes.
        while ((length = inputStream.read(readBuffer)) != -1) {
            outputStream.write(readBuffer, 0, length);
        }
        return outputStream.toByteArray();
    }

    byte[] getHomepage() {
        return homepage;
    }
}
