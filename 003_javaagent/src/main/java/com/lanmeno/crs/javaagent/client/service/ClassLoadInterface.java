package com.lanmeno.crs.javaagent.client.service;

public interface ClassLoadInterface {

    /**
     * @param firstCallPatchingResult - result of patching the class for first call notification
     */
    void notifyClassLoad(String className, byte[] originalHash, byte[] hash, int classId, int loaderId, String source, int firstCallPatchingResult);

    /**
     * The ClassLoadMonitor implementation passes 0 for firstCallPatchingResult.
     */
    void notifyClassLoad(String className, byte[] originalHash, byte[] hash, int classId, int loaderId, String source);
}
