/*
 * Models one safepoint read from a SAFEPOINT data line, with its columns mapped by the latest
 * SAFEPOINTH header. The inner Parser fills the annotated fields and then derives
 * total_no_ttsp_time_ms and the event timestamp from them. isUnknownOp compares vm_op_name against
 * a fixed set of operation names, so that operations outside it can be grouped together.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordCalculatedField;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserState;
import gclog.parser.support.SingleHeaderDataParser;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * One safepoint: header lines carry the SAFEPOINTH marker and data lines SAFEPOINT.
 */
@GCLogDataRecord(header_marker = "SAFEPOINTH", data_marker = "SAFEPOINT", propertyFile = "gclog/resources/SafepointRecord")
public final class SafepointRecord extends GCLogRecord {
	/**
	 * Twelve operation names; any other vmOp value makes isUnknownOp return true.
	 */
	private static final Set<String> KNOWN_OPS = Set.of("NewGC_pause1", "NewGC_pause2", "NewGC_pause3", "NewGC_pause4",
			"OldGC_pause2", "OldGC_pause3", "OldGC_pause4", "Deoptimize", "ForceSafepoint", "ConcurrentDeflation",
			"ThreadDump", "FindDeadlocks");

	@GCLogRecordField(header = "start(s)", units = GCLogUnits.SECONDS)
	public double start_sec;
	@GCLogRecordField(header = "vmOp")
	public String vm_op_name;
	@GCLogRecordField(header = "total(ms)", units = GCLogUnits.MILLISECONDS)
	public double total_time_ms;
	@GCLogRecordField(header = "ttsp(ms)", units = GCLogUnits.MILLISECONDS)
	public double ttsp_ms;
	@GCLogRecordField(header = "op(ms)", units = GCLogUnits.MILLISECONDS)
	public double op_ms;
	@GCLogRecordField(header = "cleanup(ms)", units = GCLogUnits.MILLISECONDS)
	public double cleanup_ms;
	@GCLogRecordField(header = "suspend(ms)", units = GCLogUnits.MILLISECONDS)
	public double suspend_ms;
	@GCLogRecordField(header = "resuspend(ms)", units = GCLogUnits.MILLISECONDS)
	public double resuspend_ms;

	/**
	 * Not read from any column; only the parser's computeCalculatedFields sets it, from the two
	 * fields named in deps.
	 */
	@GCLogRecordCalculatedField(units = GCLogUnits.MILLISECONDS, deps = { "total_time_ms", "ttsp_ms" })
	public double total_no_ttsp_time_ms;

	private Timestamp eventTimestamp = null;

	@Override
	public Timestamp getEventTimestamp() {
		return eventTimestamp;
	}

	/**
	 * Whether the operation has no series of its own in the pause graphs.
	 */
	public boolean isUnknownOp() {
		// Exact, case-sensitive match, e.g. "Deoptimize" gives false while "deoptimize" or any
		// unlisted name gives true.
		return !KNOWN_OPS.contains(vm_op_name);
	}

	public final static class Parser extends SingleHeaderDataParser<SafepointRecord> {
		public Parser() {
			super(SafepointRecord.class);
		}

		@Override
		protected void computeCalculatedFields(ParserState parserState, SafepointRecord record) {
			// Both operands are already in milliseconds, so no conversion is needed, e.g. total
			// 5.0 and ttsp 1.5 give 3.5 ms spent in the pause after the threads reached the
			// safepoint.
			record.total_no_ttsp_time_ms = record.total_time_ms - record.ttsp_ms;
			// start(s) is in seconds, so the timestamp is built with TimeUnit.SECONDS.
			record.eventTimestamp = Timestamp.of(record.start_sec, TimeUnit.SECONDS);
		}
	}
}
