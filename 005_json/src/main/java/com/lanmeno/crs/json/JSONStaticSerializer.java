/*
 * Builds JSON text for six client model types by hand and passes any other object, plus nested
 * values such as lists, maps and payloads, to the parent serializer. Each type branch opens a
 * brace and writes every non-null field as a quoted key and its value, in a fixed order. It puts a
 * comma before a field only once an earlier field was written, then closes the brace; null fields
 * are left out entirely. Spacing comes from the parent's formatEnter, formatMid and formatLeave
 * hooks, set by the constructor's pretty-print flag.
 */
package com.lanmeno.crs.json;

import com.lanmeno.crs.client.models.Address;
import com.lanmeno.crs.client.models.Network;
import com.lanmeno.crs.client.models.VMArtifact;
import com.lanmeno.crs.client.models.VMArtifactChunk;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.models.VMInstance;

/**
 * Overrides only serialize and relies on the parent for string escaping, layout hooks and every
 * type not matched here.
 */
public class JSONStaticSerializer extends DummyJSONSerializer {

    /**
     * Leaves the parent's formatting setting at its default.
     */
    public JSONStaticSerializer() {}

    /**
     * Passes the flag unchanged to the parent, whose layout hooks are used in every branch below.
     */
    public JSONStaticSerializer(boolean prettyPrintArg) {
        super(prettyPrintArg);
    }

    @Override
    public StringBuilder serialize(StringBuilder sb, Object obj) {
        // Network is read through its fields directly rather than through getters, as Address is
        // further down.
        if (obj instanceof Network) {
            // Tracks whether a comma is due. The first candidate field never needs one, so only
            // later fields test it; for a Network with a null interfaceName and set addresses, the
            // output is {"addresses":...} with no leading comma.
            boolean wroteField = false;
            sb.append('{');
            formatEnter(sb);
            Network p = (Network) obj;
            Object o;
            // The interfaceName field is written under the key "interface", not under its field
            // name.
            if (null != (o = p.interfaceName)) {
                formatMid(sb);
                sb.append("\"interface\":");
                // The cast assumes the value is a String; any other type would throw
                // ClassCastException here.
                serializeString(sb, (String) o);
                wroteField = true;
            }
            if (null != (o = p.addresses)) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"addresses\":");
                // Calls the parent implementation explicitly, so the addresses collection is
                // written by the parent, not by this override's top-level dispatch.
                super.serialize(sb, o);
                wroteField = true;
            }
            // When no field was written, formatMid is skipped, so an empty object gets only
            // formatEnter and formatLeave between its braces.
            formatLeave(sb);
            if (wroteField) {
                formatMid(sb);
            }
            sb.append('}');
            // A closing brace was just appended, so the length is at least one and this always
            // returns sb, never null.
            return (0 != sb.length()) ? sb : null;
        } else if (obj instanceof VMArtifactChunk) {
            boolean wroteField = false;
            sb.append('{');
            formatEnter(sb);
            VMArtifactChunk p = (VMArtifactChunk) obj;
            Object o;
            if (null != (o = p.getChunkId())) {
                formatMid(sb);
                sb.append("\"chunkId\":");
                serializeString(sb, (String) o);
                wroteField = true;
            }
            // The artifactIds collection is written by the parent, like the other nested values.
            if (null != (o = p.getArtifactIds())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"artifactIds\":");
                super.serialize(sb, o);
                wroteField = true;
            }
            if (null != (o = p.getMetadata())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"metadata\":");
                super.serialize(sb, o);
                wroteField = true;
            }
            if (null != (o = p.getCreateTime())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"createTime\":");
                // createTime goes out as its raw toString text with no quotes and without
                // serializeString, unlike the string fields.
                sb.append(o.toString());
                wroteField = true;
            }
            formatLeave(sb);
            if (wroteField) {
                formatMid(sb);
            }
            sb.append('}');
            return (0 != sb.length()) ? sb : null;
        } else if (obj instanceof VMArtifact) {
            boolean wroteField = false;
            sb.append('{');
            formatEnter(sb);
            VMArtifact p = (VMArtifact) obj;
            Object o;
            if (null != (o = p.getArtifactId())) {
                formatMid(sb);
                sb.append("\"artifactId\":");
                serializeString(sb, (String) o);
                wroteField = true;
            }
            if (null != (o = p.getArtifactType())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"artifactType\":");
                // artifactType is written as its toString wrapped in double quotes, bypassing
                // serializeString.
                sb.append("\"").append(o.toString()).append("\"");
                wroteField = true;
            }
            if (null != (o = p.getMetadata())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"metadata\":");
                super.serialize(sb, o);
                wroteField = true;
            }
            if (null != (o = p.getVmId())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"vmId\":");
                serializeString(sb, (String) o);
                wroteField = true;
            }
            if (null != (o = p.getChunks())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"chunks\":");
                // The chunks value is handed to the parent; it is not passed back through the
                // VMArtifactChunk branch directly.
                super.serialize(sb, o);
                wroteField = true;
            }
            if (null != (o = p.getCreateTime())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"createTime\":");
                // createTime is written unquoted from toString, the same as in the chunk branch.
                sb.append(o.toString());
                wroteField = true;
            }
            formatLeave(sb);
            if (wroteField) {
                formatMid(sb);
            }
            sb.append('}');
            return (0 != sb.length()) ? sb : null;
        } else if (obj instanceof VMInstance) {
            boolean wroteField = false;
            sb.append('{');
            formatEnter(sb);
            VMInstance p = (VMInstance) obj;
            Object o;
            if (null != (o = p.getVmId())) {
                formatMid(sb);
                sb.append("\"vmId\":");
                serializeString(sb, (String) o);
                wroteField = true;
            }
            if (null != (o = p.getAgentVersion())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"agentVersion\":");
                serializeString(sb, (String) o);
                wroteField = true;
            }
            if (null != (o = p.getInventory())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"inventory\":");
                // inventory is nested data written by the parent implementation.
                super.serialize(sb, o);
                wroteField = true;
            }
            if (null != (o = p.getStartTime())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"startTime\":");
                // startTime and lastHeardTime both go out as raw unquoted toString text.
                sb.append(o.toString());
                wroteField = true;
            }
            if (null != (o = p.getLastHeardTime())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"lastHeardTime\":");
                sb.append(o.toString());
                wroteField = true;
            }
            if (null != (o = p.getOwner())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"owner\":");
                serializeString(sb, (String) o);
                wroteField = true;
            }
            if (null != (o = p.getState())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"state\":");
                // state and effectiveState are written as quoted toString values, not through
                // serializeString.
                sb.append("\"").append(o.toString()).append("\"");
                wroteField = true;
            }
            if (null != (o = p.getEffectiveState())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"effectiveState\":");
                sb.append("\"").append(o.toString()).append("\"");
                wroteField = true;
            }
            if (null != (o = p.getAnnotations())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"annotations\":");
                // annotations and tags are nested values written by the parent; an empty but
                // non-null value is still written.
                super.serialize(sb, o);
                wroteField = true;
            }
            if (null != (o = p.getTags())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"tags\":");
                super.serialize(sb, o);
                wroteField = true;
            }
            if (null != (o = p.getImageId())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"imageId\":");
                // imageId is the last key and still needs the comma check, because any of the
                // earlier fields may have been null.
                serializeString(sb, (String) o);
                wroteField = true;
            }
            formatLeave(sb);
            if (wroteField) {
                formatMid(sb);
            }
            sb.append('}');
            return (0 != sb.length()) ? sb : null;
        } else if (obj instanceof Address) {
            boolean wroteField = false;
            sb.append('{');
            formatEnter(sb);
            Address p = (Address) obj;
            Object o;
            // A null hostname with a set address yields {"address":"..."}, because wroteField
            // stays false until address is written.
            if (null != (o = p.hostname)) {
                formatMid(sb);
                sb.append("\"hostname\":");
                serializeString(sb, (String) o);
                wroteField = true;
            }
            if (null != (o = p.address)) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"address\":");
                serializeString(sb, (String) o);
                wroteField = true;
            }
            formatLeave(sb);
            if (wroteField) {
                formatMid(sb);
            }
            sb.append('}');
            return (0 != sb.length()) ? sb : null;
        } else if (obj instanceof VMEvent) {
            boolean wroteField = false;
            sb.append('{');
            formatEnter(sb);
            VMEvent p = (VMEvent) obj;
            Object o;
            if (null != (o = p.getVmId())) {
                formatMid(sb);
                sb.append("\"vmId\":");
                serializeString(sb, (String) o);
                wroteField = true;
            }
            if (null != (o = p.getEventId())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"eventId\":");
                serializeString(sb, (String) o);
                wroteField = true;
            }
            if (null != (o = p.getEventType())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"eventType\":");
                // eventType is written as its toString inside double quotes.
                sb.append("\"").append(o.toString()).append("\"");
                wroteField = true;
            }
            if (null != (o = p.getEventTime())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"eventTime\":");
                // eventTime is appended unquoted from toString, following the same rule as the
                // other time fields.
                sb.append(o.toString());
                wroteField = true;
            }
            if (null != (o = p.getEventPayload())) {
                if (wroteField) {
                    sb.append(',');
                }
                formatMid(sb);
                sb.append("\"eventPayload\":");
                // The payload may be any nested structure, so it goes to the parent, which decides
                // how to render it.
                super.serialize(sb, o);
                wroteField = true;
            }
            formatLeave(sb);
            if (wroteField) {
                formatMid(sb);
            }
            sb.append('}');
            return (0 != sb.length()) ? sb : null;
        }
        // Every other type, including primitives, strings, collections and null, is written
        // entirely by the parent.
        return super.serialize(sb, obj);
    }
}
