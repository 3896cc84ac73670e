/*
 * Describes an artifact as a fluent builder whose three setters return this so that calls chain,
 * with a getter for each of the six fields.
 */
package com.lanmeno.crs.javaagent.client.models;

import java.util.Map;

/**
 * An artifact of the VM: data too large for an event, announced by VM_ARTIFACT_CREATE.
 */
public class VMArtifact {

    /**
     * LARGE_VM_EVENT is the only artifact type.
     */
    public enum Type {
        LARGE_VM_EVENT
    }

    /**
     * Fields that are never set stay null; createTime, filename and vmId have getters but no
     * setter in this class.
     */
    private String artifactId;
    private Type artifactType;
    private Long createTime;
    private String filename;
    private Map<String, Object> metadata;
    private String vmId;

    public VMArtifact artifactId(String artifactId) {
        this.artifactId = artifactId;
        return this;
    }

    public VMArtifact artifactType(Type artifactType) {
        this.artifactType = artifactType;
        return this;
    }

    /**
     * The caller's map is stored as given, not copied.
     */
    public VMArtifact metadata(Map<String, Object> metadata) {
        this.metadata = metadata;
        return this;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public Type getArtifactType() {
        return artifactType;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public String getFilename() {
        return filename;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public String getVmId() {
        return vmId;
    }
}
