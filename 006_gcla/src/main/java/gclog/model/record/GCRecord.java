/*
 * Models one garbage collection read from a GC data line, with its columns mapped by the latest
 * GCH header. The inner Parser fills the annotated fields from the line's tokens and then sets
 * eventTimestamp from start_sec. getPhases splits the event at the mark end into a Mark phase and
 * a Relocate phase, shown in milliseconds. eventTimestamp stays null until the parser runs, so
 * getEventTimestamp and the first phase's start need a parsed record.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserState;
import gclog.parser.support.SingleHeaderDataParser;

import java.util.concurrent.TimeUnit;

/**
 * One garbage collection: header lines carry the GCH marker and data lines GC. Its phases are the
 * marking, from its start to markEnd(s), and the relocation, from there to its end.
 */
@GCLogDataRecord(header_marker = "GCH", data_marker = "GC", propertyFile = "gclog/resources/GCRecord")
public final class GCRecord extends GCLogRecord {
	@GCLogRecordField(header = "type")
	public String type;
	@GCLogRecordField(header = "nto")
	public boolean nto;
	@GCLogRecordField(header = "start(s)", units = GCLogUnits.SECONDS)
	public double start_sec;
	@GCLogRecordField(header = "markEnd(s)", units = GCLogUnits.SECONDS)
	public double mark_end_sec;
	@GCLogRecordField(header = "end(s)", units = GCLogUnits.SECONDS)
	public double end_sec;
	@GCLogRecordField(header = "avgThreadDelay(s)", units = GCLogUnits.SECONDS)
	public double average_thread_delay;
	@GCLogRecordField(header = "maxThreadDelay(s)", units = GCLogUnits.SECONDS)
	public double max_thread_delay;

	/**
	 * Set only by Parser.computeCalculatedFields; a record built outside the parser keeps null.
	 */
	private Timestamp eventTimestamp = null;

	@Override
	public Timestamp getEventTimestamp() {
		return eventTimestamp;
	}

	public boolean isNew() {
		// The constant-first equals gives false for a null type, so a record whose header had no
		// type column is neither New nor Old.
		return "New".equals(type);
	}

	public boolean isOld() {
		return "Old".equals(type);
	}

	public boolean isNto() {
		return nto;
	}

	public PhaseInfoList getPhases() {
		Timestamp markEnd = Timestamp.of(mark_end_sec, TimeUnit.SECONDS);
		PhaseInfoList phases = new PhaseInfoList(type + " GC at line " + getLogLineNumber(), TimeUnit.MILLISECONDS);
		phases.add(new PhaseInfo("Mark", eventTimestamp, markEnd));
		// Both phases share markEnd, so Relocate starts exactly where Mark ends.
		phases.add(new PhaseInfo("Relocate", markEnd, Timestamp.of(end_sec, TimeUnit.SECONDS)));
		return phases;
	}

	public final static class Parser extends SingleHeaderDataParser<GCRecord> {
		public Parser() {
			super(GCRecord.class);
		}

		@Override
		protected void computeCalculatedFields(ParserState parserState, GCRecord record) {
			// start_sec is already filled here, because parse assigns every mapped column before
			// it calls this method.
			record.eventTimestamp = Timestamp.of(record.start_sec, TimeUnit.SECONDS);
		}
	}
}
