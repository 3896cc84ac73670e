/*
 * Describes one checkpoint record: the annotations tie its public fields to the header columns and
 * units of CHECKPOINT data lines, and the nested Parser, a SingleHeaderDataParser, fills those
 * fields. After the fields are read, the parser derives the event time from start_sec.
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
 * One checkpoint: header lines carry the CHECKPOINTH marker and data lines CHECKPOINT. A checkpoint
 * that took time being promoted is a promoted one.
 */
@GCLogDataRecord(header_marker = "CHECKPOINTH", data_marker = "CHECKPOINT", propertyFile = "gclog/resources/CheckpointRecord")
public final class CheckpointRecord extends GCLogRecord {
	@GCLogRecordField(header = "start(s)", units = GCLogUnits.SECONDS)
	public double start_sec;
	@GCLogRecordField(header = "checkpoint(ms)", units = GCLogUnits.MILLISECONDS)
	public double checkpoint_time_ms;
	@GCLogRecordField(header = "threadsLock(ms)", units = GCLogUnits.MILLISECONDS)
	public double threads_lock_ms;
	@GCLogRecordField(header = "promoNotify(ms)", units = GCLogUnits.MILLISECONDS)
	public double promo_notify_ms;
	@GCLogRecordField(header = "promo(ms)", units = GCLogUnits.MILLISECONDS)
	public double promo_time_ms;
	@GCLogRecordField(header = "promoWakeup(ms)", units = GCLogUnits.MILLISECONDS)
	public double promo_wakeup_ms;
	@GCLogRecordField(header = "promoPause(ms)", units = GCLogUnits.MILLISECONDS)
	public double promo_pause_time_ms;
	@GCLogRecordField(header = "avgSelfClosure(ms)", units = GCLogUnits.MILLISECONDS)
	public double avg_self_closure_dur;
	@GCLogRecordField(header = "avgThreadClosure(ms)", units = GCLogUnits.MILLISECONDS)
	public double avg_thread_closure_dur;

	/**
	 * Stays null until computeCalculatedFields runs; GCLog reads it for each parsed record to set
	 * the log's first and last times.
	 */
	private Timestamp eventTimestamp = null;

	@Override
	public Timestamp getEventTimestamp() {
		return eventTimestamp;
	}

	public boolean isPromoted() {
		// Any positive promotion time counts as promoted; 0 ms or a negative value does not.
		return promo_time_ms > 0;
	}

	public final static class Parser extends SingleHeaderDataParser<CheckpointRecord> {
		public Parser() {
			super(CheckpointRecord.class);
		}

		@Override
		protected void computeCalculatedFields(ParserState parserState, CheckpointRecord record) {
			// For example, a start of 12.5 s gives a Timestamp of 12.5e9 ns.
			record.eventTimestamp = Timestamp.of(record.start_sec, TimeUnit.SECONDS);
		}
	}
}
