/*
 * Holds one line of system data: memory and cache sizes, load averages, paging and fault counts,
 * process counts, and container memory and CPU values, followed by an end time in seconds. The
 * nested Parser corrects two header names before the base parser reads the header. For each record
 * it then fills the calculated fields: a cache total, the RAM left after the larger Zing total
 * when the log header supplies total RAM, and deltas of paging and process counts. The delta
 * baselines and sysMemMax are static, so every record and Parser instance shares them. init clears
 * the baseline flag, so the next record becomes the new starting point.
 */
package gclog.model.record;

import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.spi.GCLogDataRecord;
import gclog.model.spi.GCLogRecord;
import gclog.model.spi.GCLogRecordCalculatedField;
import gclog.model.spi.GCLogRecordField;
import gclog.parser.api.ParserException;
import gclog.parser.api.ParserState;
import gclog.parser.support.SingleHeaderDataParser;

import java.util.concurrent.TimeUnit;

@GCLogDataRecord(header_marker = "SYSINFOH", data_marker = "SYSINFO", propertyFile = "gclog/resources/SysinfoRecord")
public final class SysinfoRecord extends GCLogRecord {
	/**
	 * Each field's header must match a column name in the log header line, and units gives its
	 * unit. The size columns here are whole megabytes.
	 */
	@GCLogRecordField(header = "sysMemUsed",                  units = GCLogUnits.MEGABYTES)
	public int		sysMemUsed  ;
	@GCLogRecordField(header = "cacheActiveFile",             units = GCLogUnits.MEGABYTES)
	public int		cacheActiveFile  ;
	@GCLogRecordField(header = "cacheInactiveFile",           units = GCLogUnits.MEGABYTES)
	public int		cacheInactiveFile  ;
	@GCLogRecordField(header = "cacheActiveAnon",             units = GCLogUnits.MEGABYTES)
	public int		cacheActiveAnon  ;
	@GCLogRecordField(header = "cacheInactiveAnon",           units = GCLogUnits.MEGABYTES)
	public int		cacheInactiveAnon  ;
	@GCLogRecordField(header = "swapCached",                  units = GCLogUnits.MEGABYTES)
	public int		swapCached  ;
	@GCLogRecordField(header = "buffers",                     units = GCLogUnits.MEGABYTES)
	public int		buffers  ;
	@GCLogRecordField(header = "unevictable",                 units = GCLogUnits.MEGABYTES)
	public int		unevictable  ;
	@GCLogRecordField(header = "mlocked",                     units = GCLogUnits.MEGABYTES)
	public int		mlocked  ;
	@GCLogRecordField(header = "mapped",                      units = GCLogUnits.MEGABYTES)
	public int		mapped  ;
	@GCLogRecordField(header = "totalSysZingMemAcrossPartitions",units = GCLogUnits.MEGABYTES)
	public int		totalSysZingMemAcrossPartitions;
	@GCLogRecordField(header = "sysZingMemTot",               units = GCLogUnits.MEGABYTES)
	public int		sysZingMemTot  ;
	@GCLogRecordField(header = "sysZingReservableUsed",       units = GCLogUnits.MEGABYTES)
	public int		sysZingReservableUsed  ;
	@GCLogRecordField(header = "sysZingReservableTot",        units = GCLogUnits.MEGABYTES)
	public int		sysZingReservableTot  ;
	@GCLogRecordField(header = "sysZingContMemUsed", 	      units = GCLogUnits.MEGABYTES)
	public int		sysZingContMemUsed  ;
	@GCLogRecordField(header = "sysZingContMemTot",	          units = GCLogUnits.MEGABYTES)
	public int		sysZingContMemTot  ;
	@GCLogRecordField(header = "sysZingPPMemUsed",            units = GCLogUnits.MEGABYTES)
	public int		sysZingPPMemUsed  ;
	@GCLogRecordField(header = "sysZingPPMemTot",             units = GCLogUnits.MEGABYTES)
	public int		sysZingPPMemTot  ;
	@GCLogRecordField(header = "swapUsed",                    units = GCLogUnits.MEGABYTES)
	public int		swapUsed  ;
	@GCLogRecordField(header = "swapMax",                     units = GCLogUnits.MEGABYTES)
	public int		swapMax  ;
	
	// System load averages
	@GCLogRecordField(header = "load1"                            )
	public double load1;
	@GCLogRecordField(header = "load5"                            )
	public double load5;
	@GCLogRecordField(header = "load15"                           )
	public double load15;	
	
	// Pages paged in from disk
	@GCLogRecordField(header = "pageIn",                      units = GCLogUnits.PAGES)
	public long	pageIn;
	// Pages paged out to disk
	@GCLogRecordField(header = "pageOut",                     units = GCLogUnits.PAGES)
	public long	pageOut;
	// Pages read in from swap
	@GCLogRecordField(header = "swapPageIn",                  units = GCLogUnits.PAGES)
	public int		swapPageIn	;
	// Pages written to swap
	@GCLogRecordField(header = "swapPageOut",                 units = GCLogUnits.PAGES)
	public int		swapPageOut	;
	// Pages with major faults
	@GCLogRecordField(header = "majorFaults",                 units = GCLogUnits.PAGES)
	public int     majorFaults;
	// Pages with major faults by all child processes
    @GCLogRecordField(header = "cMajorFaults",                units = GCLogUnits.PAGES)
    public int     cMajorFaults;
    /**
     * delta_processes measures this column against its value in the first record after init.
     */
    @GCLogRecordField(header = "processes",                   units = GCLogUnits.PROCESSES)
    public long    processes;
	// Threads running 
    @GCLogRecordField(header = "procsRunning",                units = GCLogUnits.PROCESSES)
    public int     procsRunning;
	// Threads blocked
    @GCLogRecordField(header = "procsBlocked",                units = GCLogUnits.PROCESSES) 
    public int     procsBlocked;
	// Total threads
    @GCLogRecordField(header = "procsTotal",                  units = GCLogUnits.PROCESSES)
    public int     procsTotal;

    // Control Groups / Containers	values
    @GCLogRecordField(header = "cgMem_limit_bytes",           units = GCLogUnits.BYTES)
    public double  cg_mem_limit_bytes         ;
    @GCLogRecordField(header = "cgMem_usage_bytes",           units = GCLogUnits.BYTES)
    public double  cg_mem_usage_bytes          ;
    @GCLogRecordField(header = "cgMem_max_usage_bytes",       units = GCLogUnits.BYTES)
    public double  cg_mem_max_usage_bytes      ;
    @GCLogRecordField(header = "cgCPU_usage_ms",              units = GCLogUnits.MILLISECONDS)
    public double  cg_cpu_usage_ms             ;
    @GCLogRecordField(header = "cgCPU_user_usage_ms",         units = GCLogUnits.MILLISECONDS)
    public double  cg_cpu_user_usage_ms        ;
    @GCLogRecordField(header = "cgCPU_system_usage_ms",       units = GCLogUnits.MILLISECONDS)
    public double  cg_cpu_system_usage_ms      ;
    /**
     * The two throttle counts are held as long, while the container byte and millisecond values
     * are doubles.
     */
    @GCLogRecordField(header = "cgCPU_throttle_nof_periods",  units = GCLogUnits.COUNT)
    public long    cg_cpu_throttle_nof_periods ;
    @GCLogRecordField(header = "cgCPU_throttle_nof_throttle", units = GCLogUnits.COUNT)
    public long    cg_cpu_throttle_nof_throttle;
    @GCLogRecordField(header = "cgCPU_throttle_throttled_ms", units = GCLogUnits.MILLISECONDS)
    public double  cg_cpu_throttle_throttled_ms;
    
    
	/**
	 * The Parser turns this seconds value into the record's event timestamp.
	 */
	@GCLogRecordField(header = "end(s)",                      units = GCLogUnits.SECONDS)
    public double  end_sec;
	
	/**
	 * This field is static, so every record sees the RAM total from the most recent header that
	 * supplied one. It stays 0 until such a header appears, and init does not reset it.
	 */
	@GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES)
	public static int  sysMemMax;
	/**
	 * Set only when the header gives total RAM, and otherwise left at its default.
	 */
	@GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES, deps = { "totalSysZingMemAcrossPartitions", "sysZingMemTot" } )
	public int  sysLinuxMemTotal;
	/**
	 * Set for every record as the sum of the four cache columns.
	 */
	@GCLogRecordCalculatedField(units = GCLogUnits.MEGABYTES, deps = { "cacheActiveAnon", "cacheInactiveAnon", "cacheActiveFile", "cacheInactiveFile" } )
	public long  cacheUseTotal  ;
	/**
	 * Each delta is the column's value minus its value in the first record after init, so the
	 * deltas in that first record are 0.
	 */
	@GCLogRecordCalculatedField(units = GCLogUnits.THREADS, deps = "processes" )
	public long  delta_processes ;
	@GCLogRecordCalculatedField(units = GCLogUnits.PAGES , deps = "pageIn"    )
	public long  delta_pageIn     ;
	@GCLogRecordCalculatedField(units = GCLogUnits.PAGES , deps = "pageOut"   )
	public long  delta_pageOut    ;
	@GCLogRecordCalculatedField(units = GCLogUnits.PAGES , deps = "swapPageIn" )
	public long  delta_swapPageIn ;
	@GCLogRecordCalculatedField(units = GCLogUnits.PAGES , deps = "swapPageOut")
	public long  delta_swapPageOut;
	
	/**
	 * initialPageIn also works as a flag, where -1 means no baseline is held yet. Because the
	 * baselines are static, every Parser instance shares them.
	 */
	private static long initialPageIn = -1, initialPageOut, initialSwapPageIn, initialSwapPageOut, initialProcesses;
	/**
	 * Null until computeCalculatedFields sets it from end_sec.
	 */
	private Timestamp eventTimestamp = null;
	
	@Override
	public Timestamp getEventTimestamp() {
		return eventTimestamp;
	}
	
	/**
	 * Adds header correction and the calculated fields on top of SingleHeaderDataParser.
	 */
	public final static class Parser  extends SingleHeaderDataParser<SysinfoRecord>{
		public Parser() {
			super(SysinfoRecord.class);			
		}
		@Override
		protected boolean parseHeader(String header) throws ParserException {
			header = header.replaceAll("throtttle", "throttle"); // Correct a misspelled header name
			header = header.replace("swapMax(MB)", "swapMax");   // Normalize to the field header name swapMax
			// The corrected header goes to the base parser, and its result is returned unchanged.
			return super.parseHeader(header);
		}
		@Override
		protected void computeCalculatedFields(ParserState parserState, SysinfoRecord sysinfoRecord) {
		    // For example, 100 + 50 + 200 + 150 MB of cache gives a total of 500 MB.
		    sysinfoRecord.cacheUseTotal = sysinfoRecord.cacheActiveAnon + sysinfoRecord.cacheInactiveAnon + sysinfoRecord.cacheActiveFile + sysinfoRecord.cacheInactiveFile;
		    Integer ramMax = parserState.getHeader().system_ram_total;
		    // When the header has no RAM total, sysMemMax keeps its earlier value and this
		    // record's sysLinuxMemTotal is not set.
		    if(ramMax != null) {
		      sysMemMax = ramMax;
		      // Subtracts the larger of the two Zing totals. For example, 64000 MB of RAM with
		      // totals of 20000 and 16000 gives 64000 - 20000 = 44000 MB.
		      sysinfoRecord.sysLinuxMemTotal = sysMemMax - Math.max(sysinfoRecord.totalSysZingMemAcrossPartitions, sysinfoRecord.sysZingMemTot);
	        }
		    // Deltas are relative to the first record seen since init().
		    if(initialPageIn == -1L) {
		      initialPageIn = sysinfoRecord.pageIn;
		      initialPageOut = sysinfoRecord.pageOut;
		      initialSwapPageIn = sysinfoRecord.swapPageIn;
		      initialSwapPageOut = sysinfoRecord.swapPageOut;
		      initialProcesses = sysinfoRecord.processes;
		    }
		    // For example, pageIn of 1000 in the first record and 1500 in a later one gives
		    // delta_pageIn of 0 and then 500. The int swap counts are widened to long before the
		    // subtraction.
		    sysinfoRecord.delta_pageIn          = sysinfoRecord.pageIn         - initialPageIn         ;
		    sysinfoRecord.delta_pageOut         = sysinfoRecord.pageOut        - initialPageOut        ;
		    sysinfoRecord.delta_swapPageIn      = sysinfoRecord.swapPageIn     - initialSwapPageIn     ;
		    sysinfoRecord.delta_swapPageOut     = sysinfoRecord.swapPageOut    - initialSwapPageOut    ;
		    sysinfoRecord.delta_processes       = sysinfoRecord.processes      - initialProcesses      ;
		    
			// The event time comes from end_sec, the last column of the record.
			sysinfoRecord.eventTimestamp = Timestamp.of(sysinfoRecord.end_sec, TimeUnit.SECONDS);
		}
	      @Override 
	      public void init() {
	            // Only the flag is reset here. The other baselines are overwritten by the next
	            // record, and sysMemMax is left unchanged.
	            initialPageIn = -1;
	    }
	}
}
