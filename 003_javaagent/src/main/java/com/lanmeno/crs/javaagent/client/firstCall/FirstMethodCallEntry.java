package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.javaagent.client.agent.VmMessage;

/** Class for first method call entry type in event queue. */
public class FirstMethodCallEntry implements VmMessage {
    public final int classId;
    public final String name;

    /**
     * Constructor.
     * @param id Class id of the method.
     * @param name Name of the method.
     */
    public FirstMethodCallEntry(int id, String name) {
        this.classId = id;
        this.name = name;
    }

    @Override
    public String toString() {
        // For example "[classId=7, method=run]".
        return "[classId=" + this.classId + ", method=" + this.name + "]";
    }
}
