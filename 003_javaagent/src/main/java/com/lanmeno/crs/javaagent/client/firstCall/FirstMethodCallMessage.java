/*
 * Immutable event that MethodFirstCallListener.notify puts on the agent's message queue, carrying
 * the class id, the class hash and the method name joined with its descriptor.
 */
package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.javaagent.client.agent.VmMessage;

public class FirstMethodCallMessage implements VmMessage {
    public final int classId;
    public final String classHash;
    public final String name;

    public FirstMethodCallMessage(int classId, String classHash, String name) {
        this.classId = classId;
        this.classHash = classHash;
        this.name = name;
    }

    @Override
    public String toString() {
        // The name field is printed under the label "method".
        return "[" +
                "classId=" + classId +
                ", classHash=" + classHash +
                ", method=" + name +
                "]";
    }
}
