package gclog.parser.api;

import gclog.model.record.GCLogHeader;

/**
 * What the parsers know while a log is read: its header so far and the current line.
 */
public class ParserState {

    private final GCLogHeader header = new GCLogHeader();
    private int lineNumber;

    public GCLogHeader getHeader() {
        return header;
    }

    public int getInternalJavaMemoryUsedMB() {
        return header.internal_java_memory_used_mb;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }
}
