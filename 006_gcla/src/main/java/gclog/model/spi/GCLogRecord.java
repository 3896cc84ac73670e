package gclog.model.spi;

import gclog.model.api.Timestamp;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * One record read from a data line of a GC log.
 */
public abstract class GCLogRecord {

    private int logLineNumber;

    public abstract Timestamp getEventTimestamp();

    public int getLogLineNumber() {
        return logLineNumber;
    }

    public void setLogLineNumber(int logLineNumber) {
        this.logLineNumber = logLineNumber;
    }

    /**
     * The phases of an event, in order, with the unit their durations are shown in.
     */
    public static class PhaseInfoList extends ArrayList<PhaseInfo> {

        private final String description;
        private final TimeUnit timeUnits;

        public PhaseInfoList(String description, TimeUnit timeUnits) {
            this.description = description;
            this.timeUnits = timeUnits;
        }

        public String getDescription() {
            return description;
        }

        public TimeUnit getTimeUnits() {
            return timeUnits;
        }
    }

    public static class PhaseInfo {

        public final String name;
        public final Timestamp start;
        public final Timestamp end;

        public PhaseInfo(String name, Timestamp start, Timestamp end) {
            this.name = name;
            this.start = start;
            this.end = end;
        }
    }
}
