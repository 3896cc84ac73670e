/*
 * Reads a whole GC log file into memory and sorts its lines into three kinds: HDR lines fill the
 * parser state's header, INFO lines give one info object per class, and other lines go to each
 * record parser whose marker matches their first token. Parsed records are kept in one list per
 * record class, and the earliest and latest event times seen bound the log. The SHA-1 of the raw
 * bytes identifies the log. A line that fails is added to errors and logged, and reading goes on
 * with the next line.
 */
package gcla.model;

import gclog.model.api.Timestamp;
import gclog.model.infotype.GCLAInfoType;
import gclog.model.record.CheckpointRecord;
import gclog.model.record.GCLogHeader;
import gclog.model.record.GCRecord;
import gclog.model.record.HeuristicsRecord;
import gclog.model.record.SafepointRecord;
import gclog.model.record.SysinfoRecord;
import gclog.model.spi.GCLogRecord;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;
import gclog.parser.support.SingleHeaderDataParser;
import gclog.util.GCLARecordList;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A GC log read through the record parsers: its records by type, its header and its info. Lines
 * of no known marker are skipped; a line that cannot be read is reported and the rest still loads.
 */
public final class GCLog {

    private final String logUID;
    private final ParserState state = new ParserState();
    private final Map<Class<?>, GCLARecordList<?>> records = new HashMap<>();
    private final Map<Class<?>, GCLAInfoType> infos = new HashMap<>();
    private final List<String> errors = new ArrayList<>();
    private Timestamp first;
    private Timestamp last;

    public GCLog(Path path) throws IOException {
        byte[] content = Files.readAllBytes(path);
        this.logUID = sha1(content);
        // Every parser whose accepts matches the first token parses the line, since the loop below
        // does not stop at the first match.
        List<SingleHeaderDataParser<?>> parsers = List.of(new HeuristicsRecord.Parser(), new SysinfoRecord.Parser(),
                new GCRecord.Parser(), new SafepointRecord.Parser(), new CheckpointRecord.Parser());
        // init runs on each parser before any line is read.
        parsers.forEach(SingleHeaderDataParser::init);
        String[] lines = new String(content, StandardCharsets.UTF_8).split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            state.setLineNumber(i + 1);
            try {
                readLine(lines[i], parsers);
            } catch (ParserException | RuntimeException e) {
                String error = "line " + (i + 1) + ": " + e.getMessage();
                errors.add(error);
                Logger.getLogger(GCLog.class.getName()).log(Level.WARNING, "{0}: {1}", new Object[] {path, error});
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void readLine(String line, List<SingleHeaderDataParser<?>> parsers) throws ParserException {
        // The limit of 3 keeps an INFO line's text, spaces and all, as the third token, e.g. "INFO
        // Type some text" gives INFO, Type and "some text".
        String[] tokens = line.trim().split("\\s+", 3);
        if ("HDR".equals(tokens[0])) {
            // The header is split again without a limit, so every name=value pair after HDR is its
            // own token.
            readHeader(line.trim().split("\\s+"));
        } else if ("INFO".equals(tokens[0]) && tokens.length == 3) {
            GCLAInfoType info = GCLAInfoType.parse(tokens[1], tokens[2]);
            infos.put(info.getClass(), info);
        } else {
            for (SingleHeaderDataParser<?> parser : parsers) {
                if (parser.accepts(tokens[0])) {
                    GCLogRecord record = parser.parse(state, line);
                    if (record != null) {
                        Timestamp time = record.getEventTimestamp();
                        // Comparing times, rather than taking the first and last lines, keeps
                        // first and last at the extreme times even when lines are out of order.
                        first = first == null || time.compareTo(first) < 0 ? time : first;
                        last = last == null || time.compareTo(last) > 0 ? time : last;
                        ((GCLARecordList<GCLogRecord>) records.computeIfAbsent(parser.getRecordClass(), c -> new GCLARecordList<>())).add(record);
                    }
                }
            }
        }
    }

    /**
     * Each token after HDR is name=value; a name matching a public field of GCLogHeader sets that
     * field to the value as an Integer, e.g. foo=12 sets foo to 12.
     */
    private void readHeader(String[] pairs) throws ParserException {
        for (int i = 1; i < pairs.length; i++) {
            String[] pair = pairs[i].split("=", 2);
            try {
                java.lang.reflect.Field field = GCLogHeader.class.getField(pair[0]);
                field.set(state.getHeader(), Integer.valueOf(pair[1]));
            } catch (NoSuchFieldException e) {
                // a figure the analyser does not use
            } catch (IllegalAccessException | RuntimeException e) {
                // A value that is not an integer, a token without = that names a field, or a field
                // that cannot take an Integer ends the line here; the pairs before it keep the
                // values they set.
                throw new ParserException("invalid header value: " + pairs[i], e);
            }
        }
    }

    private static String sha1(byte[] content) {
        try {
            // BigInteger drops leading zeros and %040x pads them back to 40 hex digits; signum 1
            // keeps the digest positive.
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(content)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is one of the digests every Java platform must provide.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same for every opening of the same log content; made of hex digits, so it serves as a
     * file name.
     */
    public String getLogUID() {
        return logUID;
    }

    @SuppressWarnings("unchecked")
    public <T extends GCLogRecord> GCLARecordList<T> getRecords(Class<T> type) {
        GCLARecordList<T> list = (GCLARecordList<T>) records.get(type);
        // A class with no records gives a new empty list, not null; adding to that list does not
        // change the log.
        return list == null ? new GCLARecordList<>() : list;
    }

    /**
     * The time of the earliest record, null for a log without records.
     */
    public Timestamp getFirstTimestamp() {
        return first;
    }

    public Timestamp getLastTimestamp() {
        return last;
    }

    public GCLogHeader getHeader() {
        return state.getHeader();
    }

    public <T extends GCLAInfoType> T getInfo(Class<T> type) {
        // Gives null for a class no INFO line produced; the key is the exact runtime class, so a
        // subclass is not found under its parent.
        return type.cast(infos.get(type));
    }

    /**
     * The lines that could not be read, each as "line N: reason".
     */
    public List<String> getErrors() {
        return errors;
    }
}
