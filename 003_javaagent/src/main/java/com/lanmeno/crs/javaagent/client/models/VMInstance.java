/*
 * Describes the VM for the cloud as a fluent builder: six setters return this so that calls chain,
 * and each of the nine fields has a getter.
 */
package com.lanmeno.crs.javaagent.client.models;

import java.util.Map;

/**
 * The VM as the cloud knows it: the payload of VM_CREATE and VM_PATCH.
 */
public class VMInstance {

    /**
     * vmId, lastHeardTime and state have no setter here, so an instance built only with the fluent
     * methods leaves them null.
     */
    private String vmId;
    private String agentVersion;
    private String agentRevision;
    /**
     * inventory maps names to arbitrary objects, while crsArgs maps strings to strings; both
     * setters store the caller's map itself, not a copy.
     */
    private Map<String, Object> inventory;
    private Long startTime;
    private Long lastHeardTime;
    private String owner;
    private String state;
    private Map<String, String> crsArgs;

    public VMInstance agentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
        return this;
    }

    public VMInstance agentRevision(String agentRevision) {
        this.agentRevision = agentRevision;
        return this;
    }

    public VMInstance inventory(Map<String, Object> inventory) {
        this.inventory = inventory;
        return this;
    }

    /**
     * Takes a primitive long that is boxed into the Long field, so a start time that has been set
     * is never null; one that was never set stays null.
     */
    public VMInstance startTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public VMInstance owner(String owner) {
        this.owner = owner;
        return this;
    }

    public VMInstance crsArgs(Map<String, String> crsArgs) {
        this.crsArgs = crsArgs;
        return this;
    }

    public String getVmId() {
        return vmId;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public String getAgentRevision() {
        return agentRevision;
    }

    public Map<String, Object> getInventory() {
        return inventory;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getLastHeardTime() {
        return lastHeardTime;
    }

    public String getOwner() {
        return owner;
    }

    public String getState() {
        return state;
    }

    public Map<String, String> getCrsArgs() {
        return crsArgs;
    }
}
