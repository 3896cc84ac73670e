package gcla.marks;

import gcla.model.GCLAElement;

import gclog.model.api.Timestamp;

import java.util.concurrent.TimeUnit;

/**
 * A mark at a point of the log's time, in a category, at a log line. User marks are the ones a
 * user adds; MarksModel saves them in their external form, one per line:
 * {@code <seconds>\t<log line>\t<category>\t<label>}.
 */
public final class Mark implements GCLAElement, Comparable<Mark> {

    public static final String USER_CATEGORY = "User";

    private final Timestamp timestamp;
    private final String category;
    private final int logLineNumber;
    private final String label;
    private final boolean userMark;
    private volatile boolean selected;

    public Mark(Timestamp timestamp, String category, int logLineNumber, String label, boolean userMark) {
        this.timestamp = timestamp;
        this.category = category;
        this.logLineNumber = logLineNumber;
        this.label = label == null ? "" : label.replaceAll("[\\t\\r\\n]", " ");
        this.userMark = userMark;
    }

    /**
     * Reads a user mark from its external form.
     *
     * @throws IllegalArgumentException for a line that is not a mark
     */
    public static Mark fromExternalString(String line) {
        String[] parts = line.split("\t", 4);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not a mark: " + line);
        }
        return new Mark(Timestamp.of(Double.parseDouble(parts[0]), TimeUnit.SECONDS), parts[2], Integer.parseInt(parts[1]), parts[3], true);
    }

    public String toExternalString() {
        return timestamp.getAs(TimeUnit.SECONDS) + "\t" + logLineNumber + "\t" + category + "\t" + label;
    }

    @Override
    public Timestamp getTimestamp() {
        return timestamp;
    }

    public String getCategory() {
        return category;
    }

    public int getLogLineNumber() {
        return logLineNumber;
    }

    public String getLabel() {
        return label;
    }

    public boolean isUserMark() {
        return userMark;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * By time, then by log line and label.
     */
    @Override
    public int compareTo(Mark other) {
        int byTime = timestamp.compareTo(other.timestamp);
        if (byTime != 0) {
            return byTime;
        }
        int byLine = Integer.compare(logLineNumber, other.logLineNumber);
        return byLine != 0 ? byLine : label.compareTo(other.label);
    }
}
