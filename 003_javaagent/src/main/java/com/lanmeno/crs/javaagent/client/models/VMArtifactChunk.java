/*
 * Describes one uploaded chunk of artifact data with fluent setters that return this, a getter for
 * every field, and toJson, which hands the whole object to Utils.serializer.
 */
package com.lanmeno.crs.javaagent.client.models;

import com.lanmeno.crs.javaagent.client.Utils;

import java.util.Map;
import java.util.Set;

/**
 * One upload of artifact data, for the artifacts named by their ids.
 */
public class VMArtifactChunk {

    private String storageKey;
    /**
     * A set, so one chunk can name several artifacts, each id at most once.
     */
    private Set<String> artifactIds;
    private VMArtifact.Type artifactType;
    private Map<String, Object> metadata;
    /**
     * createTime, startTime and endTime have getters but no setter here, so a chunk built only
     * with the fluent methods leaves them null.
     */
    private Long createTime;
    private Long startTime;
    private Long endTime;

    public VMArtifactChunk storageKey(String storageKey) {
        this.storageKey = storageKey;
        return this;
    }

    public VMArtifactChunk artifactIds(Set<String> artifactIds) {
        this.artifactIds = artifactIds;
        return this;
    }

    public VMArtifactChunk artifactType(VMArtifact.Type artifactType) {
        this.artifactType = artifactType;
        return this;
    }

    public VMArtifactChunk metadata(Map<String, Object> metadata) {
        this.metadata = metadata;
        return this;
    }

    public String getStorageKey() {
        return storageKey;
    }

    public Set<String> getArtifactIds() {
        return artifactIds;
    }

    public VMArtifact.Type getArtifactType() {
        return artifactType;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    /**
     * Serializes the field values as they are now, so call it only after every setter you need has
     * run.
     */
    public String toJson() {
        return Utils.serializer.serialize(this);
    }
}
