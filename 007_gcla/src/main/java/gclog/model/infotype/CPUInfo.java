/*
 * Holds processor counts parsed from a space-separated line of integers. fromString accepts either
 * five numbers, which fill the fields in declaration order, or a single number, which sets only
 * processor_count and leaves the rest at 0. The protected no-argument constructor gives an
 * all-zero instance on which fromString can be called.
 */
package gclog.model.infotype;

public final class CPUInfo extends GCLAInfoType {

	public final int processor_count;
	public final int active_processor_count;
	public final int physical_core_count;
	public final int assigned_logical_core_count;
	public final int assigned_physical_core_count;

	protected CPUInfo() {
		this(0,0,0,0,0);
	}
	
	private CPUInfo(int processor_count){
		this(processor_count,0,0,0,0);
	}

	private CPUInfo(int processor_count, int active_processor_count, int physical_core_count, int assigned_logical_core_count, int assigned_physical_core_count) {
		this.processor_count = processor_count;
		this.physical_core_count = physical_core_count;
		this.active_processor_count = active_processor_count;
		this.assigned_logical_core_count = assigned_logical_core_count;
		this.assigned_physical_core_count = assigned_physical_core_count;
	}

	@Override
	protected CPUInfo fromString(final String info) {
		final String[] chunks = info.split(" ");
		if (chunks.length == 5) {
			// For example, "8 8 4 8 4" gives 8 processors, 8 active, 4 physical, 8 assigned
			// logical and 4 assigned physical; a non-numeric chunk throws NumberFormatException.
			return new CPUInfo(Integer.parseInt(chunks[0]), Integer.parseInt(chunks[1]), Integer.parseInt(chunks[2]), Integer.parseInt(chunks[3]), Integer.parseInt(chunks[4]));
		} else if (chunks.length == 1) {
			return new CPUInfo(Integer.parseInt(chunks[0]));
		} else {
			throw new IllegalArgumentException();
		}
	}
}
