/*
 * Holds one line of heuristics data, which has model allocation rates, estimated collection
 * lengths, generation sizes, a class-id count and a reason code and string, and derives heap and
 * out-of-memory-time estimates from those values. The nested Parser's computeCalculatedFields
 * reads the record's annotated fields, so they must already be filled when it runs. It also reads
 * heap limits from the log header and memory use from the parser state. It stores each reason code
 * and string in a static map that getReasonForCode reads. The Parser keeps a first-record flag,
 * and init resets that flag and clears the shared map, so each new parse should start with init.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordCalculatedField;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserState;
import gclog.parser.support.DoubleHeaderDataParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@GCLogDataRecord(header_marker = "GPGC-HH", data_marker = "GPGC-H", propertyFile = "gclog/resources/HeuristicsRecord")
public final class HeuristicsRecord extends GCLogRecord {
	/**
	 * Each group constant names the column group for the fields annotated below it, and fields in
	 * one group differ only by header.
	 */
	private static final String GROUP_MODEL_MB_PER_SEC = "Model MB/sec . .";
	@GCLogRecordField(group = GROUP_MODEL_MB_PER_SEC, header = "NewGen", units = GCLogUnits.RATE_MBPS)
	public double	new_gen_alloc_mb_per_sec;
	@GCLogRecordField(group = GROUP_MODEL_MB_PER_SEC, header = "OldGen", units = GCLogUnits.RATE_MBPS)
	public double	old_gen_alloc_mb_per_sec;
	@GCLogRecordField(group = GROUP_MODEL_MB_PER_SEC, header = "PermGen", units = GCLogUnits.RATE_MBPS)
	public double	perm_gen_alloc_mb_per_sec;
    @GCLogRecordField(group = GROUP_MODEL_MB_PER_SEC, header = "Direct", units = GCLogUnits.RATE_MBPS)
    public double   direct_memory_alloc_mb_per_sec;

	private static final String GROUP_KID_RATE = "KIDRate";
	@GCLogRecordField(group = GROUP_KID_RATE, header = "KID/sec", units = GCLogUnits.RATE_KIDSPS)
	public double	klass_id_alloc_per_sec;

	private static final String GROUP_EST_TIME_SECS = "EstTime secs";
	@GCLogRecordField(group = GROUP_EST_TIME_SECS, header = "NewGC", units = GCLogUnits.SECONDS)
	public double	estimated_new_gc_length_seconds;
	@GCLogRecordField(group = GROUP_EST_TIME_SECS, header = "OldGC", units = GCLogUnits.SECONDS)
	public double	estimated_old_gc_length_seconds;

	private static final String GROUP_SIZES_MB = "Sizes MB . .";
	@GCLogRecordField(group = GROUP_SIZES_MB, header = "New", units = GCLogUnits.MEGABYTES)
	public int	new_gen_used_mb;
	@GCLogRecordField(group = GROUP_SIZES_MB, header = "Old", units = GCLogUnits.MEGABYTES)
	public int	old_gen_used_mb;
	@GCLogRecordField(group = GROUP_SIZES_MB, header = "Perm", units = GCLogUnits.MEGABYTES)
	public int	perm_gen_used_mb;	
    @GCLogRecordField(group = GROUP_SIZES_MB, header = "Direct", units = GCLogUnits.MEGABYTES)
    public int  direct_memory_used_mb;  
    
	private static final String GROUP_KID_COUNT = "KIDCount";
	@GCLogRecordField(group = GROUP_KID_COUNT, header = "KID", units = GCLogUnits.KIDS)
	public int	number_of_kids;
	
	private static final String GROUP_TIME_SECS = "Time(secs)";
	@GCLogRecordField(group = GROUP_TIME_SECS, header = "Time", units = GCLogUnits.SECONDS)
	public double	timestamp_secs;
	
	private static final String GROUP_HEURISTIC = "Heuristic";
	@GCLogRecordField(group = GROUP_HEURISTIC, header = "ReasonCode")
	public int		reason_code;
	@GCLogRecordField(group = GROUP_HEURISTIC, header = "ReasonString")
	public String	reason_string;
	
	/**
	 * The Parser fills these four calculated fields instead of reading them from the log, and deps
	 * lists the fields each one is computed from.
	 */
	@GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES, deps = { "new_gen_used_mb", "old_gen_used_mb", "perm_gen_used_mb" })
	public double 	calculated_free_heap;
	@GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES, deps = { "old_gen_alloc_mb_per_sec", "perm_gen_alloc_mb_per_sec", "estimated_new_gc_length_seconds", "estimated_old_gc_length_seconds" })
	public double 	calculated_future_oldGen_needed;
	@GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES, deps = { "calculated_free_heap", "calculated_future_oldGen_needed" })
	public double 	calculated_newGen_memory_available_for_allocations;
	@GCLogRecordCalculatedField(units = GCLogUnits.SECONDS, deps = { "calculated_newGen_memory_available_for_allocations", "new_gen_used_mb", "timestamp_secs" })
	public double 	estimated_time_to_outOfMemory_in_newGen;
	
	/**
	 * Stays null until the Parser sets it from timestamp_secs.
	 */
	private Timestamp eventTimestamp = null;

	/**
	 * The map is static, so every record and Parser instance shares it. Each parsed record adds
	 * its code and string, and a later record with the same code replaces the earlier string.
	 */
	private static final Map<Integer, String> code_to_reason = new HashMap<>();

	/**
	 * Returns the last string stored for the code with each underscore turned into a space, so
	 * "A_B" becomes "A B". A code not seen since the last init gives "".
	 */
	public static String getReasonForCode(final int reason_code) {           
		String result = code_to_reason.get(reason_code);
		return (result == null) ? "" : result.replaceAll("_", " ");
	}

	@Override
	public Timestamp getEventTimestamp() {
		return eventTimestamp;
	}

	public final static class Parser extends DoubleHeaderDataParser<HeuristicsRecord> {
		
		/**
		 * Stays true until the first record after construction or init has been computed, and
		 * while true it selects the fallback rate below.
		 */
		private boolean firstLine = true;
		
		public Parser() {
			super(HeuristicsRecord.class);
		}

		@Override
		protected void computeCalculatedFields(ParserState parserState, HeuristicsRecord record) {
			// Runs before any check, so a record adds its reason even when the header has no heap
			// maximum.
			code_to_reason.put(record.reason_code, record.reason_string);
			// Floors the model rate at 0.000001 MB/sec so the later division never uses zero or a
			// negative rate. A model rate of 0 becomes 0.000001.
			double rate = Math.max(record.new_gen_alloc_mb_per_sec, .000001);
			if (firstLine) {
				// The first record has no usable model rate, so it uses new-gen used over elapsed
				// time, with the same floor. For example, 300 MB at 60 s gives 5 MB/sec; 0 MB at 0 s
				// gives the floor.
				double firstRate = record.new_gen_used_mb / record.timestamp_secs;
				rate = firstRate > .000001 ? firstRate : .000001;
				firstLine = false;
			}
			GCLogHeader header = parserState.getHeader();
			// Multiplies the sum of the old and perm rates by the sum of the two estimated
			// lengths, then doubles the product with 200.0 / 100.0. For example, (10 + 2) MB/sec
			// times (0.5 + 1.5) s gives 24 MB, and doubling gives 48 MB.
			record.calculated_future_oldGen_needed = (record.old_gen_alloc_mb_per_sec + record.perm_gen_alloc_mb_per_sec) * (record.estimated_new_gc_length_seconds + record.estimated_old_gc_length_seconds) * 200.0 / 100.0;  //TODO what are 200 and 100 here?
			
			// Without a heap maximum the three dependent fields are not set here and keep whatever
			// value the record already held.
			if(header.java_heap_Xmx_mb != null) {
			    // Takes the heap limit and subtracts the system reserve, the parser's internal
			    // memory use and the three generation sizes. For example, 8000 - 500 - 200 - 1000
			    // - 3000 - 300 gives 3000 MB.
			    record.calculated_free_heap = header.java_heap_Xmx_mb - header.javaSystemMax_mb - parserState.getInternalJavaMemoryUsedMB() -
			            record.new_gen_used_mb - record.old_gen_used_mb - record.perm_gen_used_mb ;
			    record.calculated_newGen_memory_available_for_allocations = record.calculated_free_heap - record.calculated_future_oldGen_needed;
			    // Dividing megabytes by MB/sec gives seconds. With 3000 - 48 = 2952 MB at 5 MB/sec
			    // the result is 590.4 s, and a negative available amount gives a negative time.
			    record.estimated_time_to_outOfMemory_in_newGen = record.calculated_newGen_memory_available_for_allocations / rate;
			}			
			// Set on every record, whether or not the heap fields were computed.
			record.eventTimestamp = Timestamp.of(record.timestamp_secs, TimeUnit.SECONDS);
		}

		@Override
      public void init() {
			// The map is static, so init on any one Parser clears the reasons for all of them.
			firstLine = true;
			code_to_reason.clear();
      }
	}
}
