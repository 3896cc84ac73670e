/*
 * Creates temporary jar files in the JVM's temp directory and keeps them in a shared set until
 * each is deleted; shutdown deletes whatever the set still holds. Only a file's first delete call,
 * on any thread, takes it out of the set and runs its release callback, whether or not the file
 * was actually removed from disk.
 */
package com.lanmeno.crs.javaagent.runtime.utils;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * The agent's temporary copies of jars; shutdown deletes those still left.
 */
public final class TempFilesFactory {

    private static final Set<TempFile> files = ConcurrentHashMap.newKeySet();

    private TempFilesFactory() {
    }

    /**
     * A new empty temporary jar file; onRelease runs once, when it is deleted.
     */
    public static TempFile createTempJarFile(Consumer<TempFile> onRelease) throws IOException {
        File file = File.createTempFile("crs-jar-", ".jar");
        TempFile tempFile = new TempFile(file.getPath(), onRelease);
        files.add(tempFile);
        return tempFile;
    }

    public static void shutdown() {
        // Each delete removes its own entry while this loop walks the set; the concurrent key
        // set's iterator tolerates that without throwing.
        for (TempFile file : files) {
            file.delete();
        }
    }

    public static final class TempFile extends File {

        private final Consumer<TempFile> onRelease;
        private final AtomicBoolean released = new AtomicBoolean();

        private TempFile(String path, Consumer<TempFile> onRelease) {
            super(path);
            this.onRelease = onRelease;
        }

        @Override
        public boolean delete() {
            boolean deleted = super.delete();
            // compareAndSet lets only one call pass, so later deletes just retry the disk delete
            // and return its result.
            if (released.compareAndSet(false, true)) {
                files.remove(this);
                if (onRelease != null) {
                    onRelease.accept(this);
                }
            }
            return deleted;
        }
    }
}
