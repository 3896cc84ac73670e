package gclog.parser.support;

import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads records whose header line names the columns of the data lines that follow it. The first
 * token of a line is its marker; the columns are the tokens after it. A column is read into the
 * field whose {@link GCLogRecordField#header()} names it; unknown columns are ignored, and fields
 * without a column keep their defaults.
 */
public abstract class SingleHeaderDataParser<T extends GCLogRecord> {

    private final Class<T> recordClass;
    private final String headerMarker;
    private final String dataMarker;
    /**
     * The field of each column after the marker, null for an unknown column; null before the
     * first header.
     */
    private List<Field> columns;

    protected SingleHeaderDataParser(Class<T> recordClass) {
        this.recordClass = recordClass;
        GCLogDataRecord markers = recordClass.getAnnotation(GCLogDataRecord.class);
        this.headerMarker = markers.header_marker();
        this.dataMarker = markers.data_marker();
    }

    /**
     * Called before each log is read.
     */
    public void init() {
    }

    public Class<T> getRecordClass() {
        return recordClass;
    }

    /**
     * Whether the marker, the first token of a line, is this record's header or data marker.
     */
    public boolean accepts(String marker) {
        return headerMarker.equals(marker) || dataMarker.equals(marker);
    }

    /**
     * Parses a header or data line of this record.
     *
     * @return the record of a data line, null for a header line
     */
    public T parse(ParserState state, String line) throws ParserException {
        String[] tokens = line.trim().split("\\s+");
        if (headerMarker.equals(tokens[0])) {
            parseHeader(line);
            return null;
        }
        if (columns == null) {
            throw new ParserException(dataMarker + " data line before its header");
        }
        if (tokens.length - 1 < columns.size()) {
            throw new ParserException("expected " + columns.size() + " values, found " + (tokens.length - 1));
        }
        T record;
        try {
            record = recordClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < columns.size(); i++) {
            Field field = columns.get(i);
            if (field != null) {
                try {
                    field.set(record, convert(field.getType(), tokens[i + 1]));
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    throw new ParserException("invalid value of " + field.getName() + ": " + tokens[i + 1], e);
                }
            }
        }
        record.setLogLineNumber(state.getLineNumber());
        computeCalculatedFields(state, record);
        return record;
    }

    /**
     * Maps the columns of a header line.
     *
     * @return whether the header is complete, so data lines can follow
     */
    protected boolean parseHeader(String header) throws ParserException {
        String[] names = header.trim().split("\\s+");
        List<Field> mapped = new ArrayList<>();
        for (int i = 1; i < names.length; i++) {
            mapped.add(findField("", names[i]));
        }
        columns = mapped;
        return true;
    }

    /**
     * Sets the columns of a header whose names the subclass has read itself.
     */
    void setColumns(List<Field> columns) {
        this.columns = columns;
    }

    /**
     * The instance field read from the named column; with a group given, the field's group must
     * match as well.
     */
    Field findField(String group, String header) {
        for (Field field : recordClass.getFields()) {
            GCLogRecordField column = field.getAnnotation(GCLogRecordField.class);
            if (column != null && !Modifier.isStatic(field.getModifiers()) && column.header().equals(header)
                    && (group.isEmpty() || column.group().equals(group))) {
                return field;
            }
        }
        return null;
    }

    private static Object convert(Class<?> type, String value) {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(value);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        return value;
    }

    /**
     * Fills the calculated fields of a record after its data line is read.
     */
    protected abstract void computeCalculatedFields(ParserState parserState, T record);
}
