package com.lanmeno.crs.javaagent.json;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes plain values as JSON: null, strings, numbers, booleans, enums (their names), maps,
 * collections and arrays. Nested values and other objects go through the virtual serialize, so a
 * subclass writes the objects it knows wherever they are nested; an object nobody knows is written
 * as its text.
 */
public class DummyJSONSerializer implements JSONSerializer {

    private final boolean prettyPrint;
    /**
     * The nesting depth of the pretty-printed output being written by this thread.
     */
    private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);
    /**
     * The object this thread has handed to the virtual serialize; when it comes back, nobody knows
     * it and its text is written.
     */
    private final ThreadLocal<Object> delegated = new ThreadLocal<>();

    public DummyJSONSerializer() {
        this(false);
    }

    public DummyJSONSerializer(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    @Override
    public void serialize(PrintStream output, Object o) throws IOException {
        if (o == null) {
            output.append("null");
        } else if (o instanceof String || o instanceof Character) {
            serializeString(output, o.toString());
        } else if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            output.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : o.toString());
        } else if (o instanceof Number || o instanceof Boolean) {
            output.append(o.toString());
        } else if (o instanceof Enum) {
            serializeString(output, ((Enum<?>) o).name());
        } else if (o instanceof Map) {
            output.append('{');
            formatEnter(output);
            boolean needComma = false;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                if (needComma) {
                    output.append(',');
                }
                formatMid(output);
                serializeString(output, String.valueOf(entry.getKey()));
                output.append(':');
                serialize(output, entry.getValue());
                needComma = true;
            }
            formatLeave(output);
            if (needComma) {
                formatMid(output);
            }
            output.append('}');
        } else if (o instanceof Collection || o.getClass().isArray()) {
            output.append('[');
            formatEnter(output);
            boolean needComma = false;
            if (o instanceof Collection) {
                for (Object item : (Collection<?>) o) {
                    needComma = element(output, item, needComma);
                }
            } else {
                for (int i = 0; i < Array.getLength(o); i++) {
                    needComma = element(output, Array.get(o, i), needComma);
                }
            }
            formatLeave(output);
            if (needComma) {
                formatMid(output);
            }
            output.append(']');
        } else if (delegated.get() != o) {
            // A subclass may know the object, e.g. a model nested in a payload.
            Object outer = delegated.get();
            delegated.set(o);
            try {
                serialize(output, o);
            } finally {
                delegated.set(outer);
            }
        } else {
            serializeString(output, o.toString());
        }
    }

    private boolean element(PrintStream output, Object item, boolean needComma) throws IOException {
        if (needComma) {
            output.append(',');
        }
        formatMid(output);
        serialize(output, item);
        return true;
    }

    /**
     * Opens a level of nesting.
     */
    protected void formatEnter(PrintStream output) {
        depth.get()[0]++;
    }

    /**
     * Starts a member on a line of its own when pretty printing.
     */
    protected void formatMid(PrintStream output) {
        if (prettyPrint) {
            output.append('\n');
            for (int i = 0; i < depth.get()[0]; i++) {
                output.append("  ");
            }
        }
    }

    /**
     * Closes a level of nesting.
     */
    protected void formatLeave(PrintStream output) {
        depth.get()[0]--;
    }

    protected void serializeString(PrintStream output, String s) {
        output.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    output.append("\\\"");
                    break;
                case '\\':
                    output.append("\\\\");
                    break;
                case '\n':
                    output.append("\\n");
                    break;
                case '\r':
                    output.append("\\r");
                    break;
                case '\t':
                    output.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        output.append(String.format("\\u%04x", (int) c));
                    } else {
                        output.append(c);
                    }
            }
        }
        output.append('"');
    }
}
