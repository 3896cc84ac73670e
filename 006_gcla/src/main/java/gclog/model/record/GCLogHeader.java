package gclog.model.record;

/**
 * The logged JVM's figures from the log's HDR lines ({@code HDR name=value ...}, names as the
 * fields below); a later line updates them.
 */
public final class GCLogHeader {
	public Integer java_heap_Xmx_mb;
	public int javaSystemMax_mb;
	public Integer system_ram_total;
	public int internal_java_memory_used_mb;
}
