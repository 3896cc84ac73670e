/*
 * Writes the agent's four model types (artifact chunks, artifacts, VM instances and VM events) as
 * JSON objects with a fixed key order, and hands any other value to the parent
 * DummyJSONSerializer. Each branch follows one pattern: an opening brace and formatEnter; then,
 * for every non-null getter value, a comma if a member was already written, formatMid, the quoted
 * key and the value; finally formatLeave, one more formatMid if anything was written, and the
 * closing brace. Null values are omitted rather than written as null. Strings go through
 * serializeString, nested values through the parent's serialize, enum-like values are quoted from
 * toString, and times are written raw.
 */
package com.lanmeno.crs.javaagent.json;

import com.lanmeno.crs.javaagent.client.models.VMArtifact;
import com.lanmeno.crs.javaagent.client.models.VMArtifactChunk;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.models.VMInstance;

import java.io.IOException;
import java.io.PrintStream;

public class JSONStaticSerializer extends DummyJSONSerializer {

    public JSONStaticSerializer() {
        super();
    }

    /**
     * prettyPrint is passed to the parent, whose format hooks decide the whitespace written around
     * members.
     */
    public JSONStaticSerializer(boolean prettyPrint) {
        super(prettyPrint);
    }

    @Override
    public void serialize(PrintStream output, Object o) throws IOException {
        if (o instanceof VMArtifactChunk) {
            // needComma turns true after the first member, so a comma precedes every later member
            // and none trails. For example, a chunk with only storageKey "k" and createTime 5
            // yields {"storageKey":"k","createTime":5} plus whatever the format hooks add.
            boolean needComma = false;
            output.append('{');
            formatEnter(output);
            VMArtifactChunk chunk = (VMArtifactChunk) o;
            Object storageKey = chunk.getStorageKey();
            if (null != storageKey) {
                formatMid(output);
                output.append("\"storageKey\":");
                // The getter's value is cast to String, so a non-String value raises
                // ClassCastException after the key has already been written to the stream.
                serializeString(output, (String) storageKey);
                needComma = true;
            }
            Object artifactIds = chunk.getArtifactIds();
            if (null != artifactIds) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"artifactIds\":");
                // super.serialize calls the parent's implementation directly, so this nested value
                // does not pass through this method's model-type checks at its top level.
                super.serialize(output, artifactIds);
                needComma = true;
            }
            Object artifactType = chunk.getArtifactType();
            if (null != artifactType) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"artifactType\":");
                // The toString text is wrapped in quotes but not passed through serializeString,
                // so it is written without escaping.
                output.append("\"").append(artifactType.toString()).append("\"");
                needComma = true;
            }
            Object metadata = chunk.getMetadata();
            if (null != metadata) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"metadata\":");
                super.serialize(output, metadata);
                needComma = true;
            }
            Object createTime = chunk.getCreateTime();
            if (null != createTime) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"createTime\":");
                // Times are written unquoted, so the JSON value is exactly the text toString
                // yields, for example a number.
                output.append(createTime.toString());
                needComma = true;
            }
            Object startTime = chunk.getStartTime();
            if (null != startTime) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"startTime\":");
                output.append(startTime.toString());
                needComma = true;
            }
            Object endTime = chunk.getEndTime();
            if (null != endTime) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"endTime\":");
                output.append(endTime.toString());
                needComma = true;
            }
            // When every field is null, only the braces and the enter and leave hooks are written,
            // giving an empty object; the extra formatMid runs only when a member was written.
            formatLeave(output);
            if (needComma) {
                formatMid(output);
            }
            output.append('}');
        } else if (o instanceof VMArtifact) {
            boolean needComma = false;
            output.append('{');
            formatEnter(output);
            VMArtifact artifact = (VMArtifact) o;
            Object artifactId = artifact.getArtifactId();
            if (null != artifactId) {
                formatMid(output);
                output.append("\"artifactId\":");
                // Cast like storageKey above, so a non-String identifier fails here with
                // ClassCastException.
                serializeString(output, (String) artifactId);
                needComma = true;
            }
            Object artifactType = artifact.getArtifactType();
            if (null != artifactType) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"artifactType\":");
                output.append("\"").append(artifactType.toString()).append("\"");
                needComma = true;
            }
            Object createTime = artifact.getCreateTime();
            if (null != createTime) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"createTime\":");
                output.append(createTime.toString());
                needComma = true;
            }
            Object filename = artifact.getFilename();
            if (null != filename) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"filename\":");
                serializeString(output, (String) filename);
                needComma = true;
            }
            Object metadata = artifact.getMetadata();
            if (null != metadata) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"metadata\":");
                // Metadata is nested through the parent serializer, just as chunk metadata is.
                super.serialize(output, metadata);
                needComma = true;
            }
            Object vmId = artifact.getVmId();
            if (null != vmId) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"vmId\":");
                serializeString(output, (String) vmId);
                needComma = true;
            }
            formatLeave(output);
            if (needComma) {
                formatMid(output);
            }
            output.append('}');
        } else if (o instanceof VMInstance) {
            boolean needComma = false;
            output.append('{');
            formatEnter(output);
            VMInstance instance = (VMInstance) o;
            Object vmId = instance.getVmId();
            if (null != vmId) {
                formatMid(output);
                output.append("\"vmId\":");
                serializeString(output, (String) vmId);
                needComma = true;
            }
            Object agentVersion = instance.getAgentVersion();
            if (null != agentVersion) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"agentVersion\":");
                serializeString(output, (String) agentVersion);
                needComma = true;
            }
            Object agentRevision = instance.getAgentRevision();
            if (null != agentRevision) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"agentRevision\":");
                serializeString(output, (String) agentRevision);
                needComma = true;
            }
            Object inventory = instance.getInventory();
            if (null != inventory) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"inventory\":");
                // Inventory is nested through the parent serializer, so its form is decided there.
                super.serialize(output, inventory);
                needComma = true;
            }
            Object startTime = instance.getStartTime();
            if (null != startTime) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"startTime\":");
                output.append(startTime.toString());
                needComma = true;
            }
            Object lastHeardTime = instance.getLastHeardTime();
            if (null != lastHeardTime) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"lastHeardTime\":");
                output.append(lastHeardTime.toString());
                needComma = true;
            }
            Object owner = instance.getOwner();
            if (null != owner) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"owner\":");
                serializeString(output, (String) owner);
                needComma = true;
            }
            Object state = instance.getState();
            if (null != state) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"state\":");
                // State is quoted from toString with no escaping, the same as artifactType.
                output.append("\"").append(state.toString()).append("\"");
                needComma = true;
            }
            Object crsArgs = instance.getCrsArgs();
            if (null != crsArgs) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"crsArgs\":");
                // crsArgs is nested through the parent serializer, like inventory.
                super.serialize(output, crsArgs);
                needComma = true;
            }
            formatLeave(output);
            if (needComma) {
                formatMid(output);
            }
            output.append('}');
        } else if (o instanceof VMEvent) {
            boolean needComma = false;
            output.append('{');
            formatEnter(output);
            VMEvent event = (VMEvent) o;
            Object vmId = event.getVmId();
            if (null != vmId) {
                formatMid(output);
                output.append("\"vmId\":");
                serializeString(output, (String) vmId);
                needComma = true;
            }
            Object eventId = event.getEventId();
            if (null != eventId) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"eventId\":");
                serializeString(output, (String) eventId);
                needComma = true;
            }
            Object eventType = event.getEventType();
            if (null != eventType) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"eventType\":");
                output.append("\"").append(eventType.toString()).append("\"");
                needComma = true;
            }
            Object eventTime = event.getEventTime();
            if (null != eventTime) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"eventTime\":");
                // The event time is written raw from toString, like the other time fields.
                output.append(eventTime.toString());
                needComma = true;
            }
            Object eventPayload = event.getEventPayload();
            if (null != eventPayload) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                output.append("\"eventPayload\":");
                // The payload goes to the parent serializer, so its shape depends on that class
                // rather than on this method.
                super.serialize(output, eventPayload);
                needComma = true;
            }
            formatLeave(output);
            if (needComma) {
                formatMid(output);
            }
            output.append('}');
        } else {
            // Every other value, including null, goes unchanged to the parent's serialize.
            super.serialize(output, o);
        }
    }
}
