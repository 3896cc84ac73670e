package gclog.parser.support;

import gclog.model.spi.GCLogRecord;
import gclog.parser.api.ParserException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads records whose header takes two lines with the same marker: the upper names groups, each
 * written above its first column and apart from the next by two or more spaces (a group name may
 * hold single spaces); the lower names the columns. A column belongs to the last group that starts
 * at or before it, and is read into the field with that group and header.
 */
public abstract class DoubleHeaderDataParser<T extends GCLogRecord> extends SingleHeaderDataParser<T> {

    private static final Pattern GROUP = Pattern.compile("\\S+(?: \\S+)*");
    private static final Pattern COLUMN = Pattern.compile("\\S+");

    private String groupLine;

    protected DoubleHeaderDataParser(Class<T> recordClass) {
        super(recordClass);
    }

    @Override
    protected boolean parseHeader(String header) throws ParserException {
        if (groupLine == null) {
            groupLine = header;
            return false;
        }
        List<Integer> groupStarts = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        Matcher group = GROUP.matcher(groupLine);
        while (group.find()) {
            groupStarts.add(group.start());
            groups.add(group.group());
        }
        groupLine = null;
        List<Field> columns = new ArrayList<>();
        Matcher column = COLUMN.matcher(header);
        column.find(); // the marker
        while (column.find()) {
            int g = groupStarts.size() - 1;
            while (g > 0 && groupStarts.get(g) > column.start()) {
                g--;
            }
            columns.add(findField(groups.get(g), column.group()));
        }
        setColumns(columns);
        return true;
    }
}
