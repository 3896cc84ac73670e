/*
 * Declares the "GC and Safepoint" graph category entirely through the annotation below; the class
 * adds no code of its own. It describes six graphs, ordered by position 10 to 60. Each series
 * takes one numeric field from GCRecord, SafepointRecord or CheckpointRecord entries and draws it
 * with a fixed color and label. A series can be narrowed by a filter name, or by requiring
 * filter_field to equal filter_value, and some also give an inUnits value.
 */
package gcla.impl.gc;

import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.api.GCLogUnits;
import gclog.model.record.CheckpointRecord;
import gclog.model.record.GCRecord;
import gclog.model.record.SafepointRecord;

/**
 * The two pause graphs give each vm_op_name the same color and label, so their series line up.
 * Pause Duration plots total_time_ms and Pause Duration Outside of TTSP plots
 * total_no_ttsp_time_ms. Pause Duration has 15 series, and the TTSP graph has the same ones minus
 * Checkpoint Promotion, so 14. "Other Safepoint Pause" selects records by the isUnknownOp filter
 * rather than by matching vm_op_name. When adding a new named operation, add it to both graphs
 * with the same color.
 */
@GraphsDescription(
        category = "GC and Safepoint",
        position = 20,
        graphs = {
                @GraphDescription(
                        title = "Application Thread Allocation Delayed",
                        xlabel = "Elapsed Time",
                        ylabel = "Seconds Threads Are Delayed Waiting to Allocate an Object",
                        position = 10,
                        series = {
                                @GraphSeries(
                                        color = "#47A7B9",
                                        source = GCRecord.class,
                                        field = "average_thread_delay",
                                        filter = "isNew",
                                        label = "New GC App Thread Alloc Delay Average"
                                ),
                                @GraphSeries(
                                        color = "#AC3E39",
                                        source = GCRecord.class,
                                        field = "max_thread_delay",
                                        filter = "isNew",
                                        label = "New GC App Thread Alloc Delay Max"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Pause Duration",
                        xlabel = "Elapsed Time",
                        ylabel = "Seconds",
                        position = 20,
                        series = {
                                @GraphSeries(
                                        color = "#3774A6",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "NewGC_pause1",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_time_ms",
                                        label = "New GC Pause 1 Duration"
                                ),
                                @GraphSeries(
                                        color = "#D91414",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "NewGC_pause2",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_time_ms",
                                        label = "New GC Pause 2 Duration"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "NewGC_pause3",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_time_ms",
                                        label = "New GC Pause 3 Duration"
                                ),
                                @GraphSeries(
                                        color = "#826B9A",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "NewGC_pause4",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_time_ms",
                                        label = "New GC Pause 4 Duration"
                                ),
                                @GraphSeries(
                                        color = "#DF833E",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "OldGC_pause2",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_time_ms",
                                        label = "Old GC Pause 2 Duration"
                                ),
                                @GraphSeries(
                                        color = "#9EB6D2",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "OldGC_pause3",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_time_ms",
                                        label = "Old GC Pause 3 Duration"
                                ),
                                @GraphSeries(
                                        color = "#DCA7A6",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "OldGC_pause4",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_time_ms",
                                        label = "Old GC Pause 4 Duration"
                                ),
                                @GraphSeries(
                                        color = "#15EBEB", // cyan
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "Deoptimize",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_time_ms",
                                        label = "Deoptimize Pause"
                                ),
                                @GraphSeries(
                                        color = "#FF7F00", // orange
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "ForceSafepoint",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_time_ms",
                                        label = "Force Safepoint Pause"
                                ),
                                @GraphSeries(
                                        color = "#FF00FF",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "ConcurrentDeflation",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_time_ms",
                                        label = "Concurrent Deflation Pause"
                                ),
                                @GraphSeries(
                                        color = "#7FFF00", // chartreuse
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "ThreadDump",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_time_ms",
                                        label = "Thread Dump Pause"
                                ),
                                @GraphSeries(
                                        color = "#AC4B5C",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "FindDeadlocks",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_time_ms",
                                        label = "Find Deadlocks Pause"
                                ),
                                @GraphSeries(
                                        color = "#47A7B9",
                                        source = CheckpointRecord.class,
                                        filter = "isPromoted",
                                        field = "promo_pause_time_ms",
                                        inUnits = GCLogUnits.SECONDS,
                                        label = "Checkpoint Promotion"
                                ),
                                @GraphSeries(
                                        color = "#AC3E39",
                                        source = GCRecord.class,
                                        filter = "isNew",
                                        field = "max_thread_delay",
                                        inUnits = GCLogUnits.SECONDS,
                                        label = "App Thread Alloc Delay Max"
                                ),
                                @GraphSeries(
                                        color = "#00A000",
                                        source = SafepointRecord.class,
                                        filter = "isUnknownOp",
                                        field = "total_time_ms",
                                        inUnits = GCLogUnits.SECONDS,
                                        label = "Other Safepoint Pause"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Pause Duration Outside of TTSP",
                        xlabel = "Elapsed Time",
                        position = 30,
                        ylabel = "Seconds",
                        series = {
                                @GraphSeries(
                                        color = "#3774A6",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "NewGC_pause1",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_no_ttsp_time_ms",
                                        label = "New GC Pause 1 Duration"
                                ),
                                @GraphSeries(
                                        color = "#D91414",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "NewGC_pause2",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_no_ttsp_time_ms",
                                        label = "New GC Pause 2 Duration"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "NewGC_pause3",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_no_ttsp_time_ms",
                                        label = "New GC Pause 3 Duration"
                                ),
                                @GraphSeries(
                                        color = "#826B9A",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "NewGC_pause4",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_no_ttsp_time_ms",
                                        label = "New GC Pause 4 Duration"
                                ),
                                @GraphSeries(
                                        color = "#DF833E",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "OldGC_pause2",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_no_ttsp_time_ms",
                                        label = "Old GC Pause 2 Duration"
                                ),
                                @GraphSeries(
                                        color = "#9EB6D2",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "OldGC_pause3",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_no_ttsp_time_ms",
                                        label = "Old GC Pause 3 Duration"
                                ),
                                @GraphSeries(
                                        color = "#DCA7A6",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "OldGC_pause4",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_no_ttsp_time_ms",
                                        label = "Old GC Pause 4 Duration"
                                ),
                                @GraphSeries(
                                        color = "#15EBEB", // cyan
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "Deoptimize",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_no_ttsp_time_ms",
                                        label = "Deoptimize Pause"
                                ),
                                @GraphSeries(
                                        color = "#FF7F00", // orange
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "ForceSafepoint",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_no_ttsp_time_ms",
                                        label = "Force Safepoint Pause"
                                ),
                                @GraphSeries(
                                        color = "#FF00FF",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "ConcurrentDeflation",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_no_ttsp_time_ms",
                                        label = "Concurrent Deflation Pause"
                                ),
                                @GraphSeries(
                                        color = "#7FFF00", // chartreuse
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "ThreadDump",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_no_ttsp_time_ms",
                                        label = "Thread Dump Pause"
                                ),
                                @GraphSeries(
                                        color = "#AC4B5C",
                                        source = SafepointRecord.class,
                                        filter_field = "vm_op_name",
                                        filter_value = "FindDeadlocks",
                                        inUnits = GCLogUnits.SECONDS,
                                        field = "total_no_ttsp_time_ms",
                                        label = "Find Deadlocks Pause"
                                ),
                                @GraphSeries(
                                        color = "#AC3E39",
                                        source = GCRecord.class,
                                        filter = "isNew",
                                        field = "max_thread_delay",
                                        inUnits = GCLogUnits.SECONDS,
                                        label = "App Thread Alloc Delay Max"
                                ),
                                @GraphSeries(
                                        color = "#00A000",
                                        source = SafepointRecord.class,
                                        filter = "isUnknownOp",
                                        field = "total_no_ttsp_time_ms",
                                        inUnits = GCLogUnits.SECONDS,
                                        label = "Other Safepoint Pause"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Pause Details",
                        xlabel = "Elapsed Time",
                        ylabel = "Milliseconds",
                        position = 40,
                        series = {
                                @GraphSeries(
                                        color = "#47A7B9",
                                        source = SafepointRecord.class,
                                        field = "cleanup_ms",
                                        inUnits = GCLogUnits.MILLISECONDS,
                                        label = "Cleanup"
                                ),
                                @GraphSeries(
                                        color = "#AC3E39",
                                        source = SafepointRecord.class,
                                        field = "ttsp_ms",
                                        inUnits = GCLogUnits.MILLISECONDS,
                                        label = "Time-to-safepoint"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = SafepointRecord.class,
                                        field = "op_ms",
                                        inUnits = GCLogUnits.MILLISECONDS,
                                        label = "Operation Time"
                                ),
                                @GraphSeries(
                                        color = "#DF833E",
                                        source = CheckpointRecord.class,
                                        field = "promo_pause_time_ms",
                                        filter = "isPromoted",
                                        inUnits = GCLogUnits.MILLISECONDS,
                                        label = "Promoted Checkpoint Time"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Promoted and Long Checkpoint Details",
                        xlabel = "Elapsed Time",
                        ylabel = "Milliseconds",
                        position = 50,
                        series = {
                                @GraphSeries(
                                        color = "#3774A6",
                                        source = CheckpointRecord.class,
                                        field = "threads_lock_ms",
                                        inUnits = GCLogUnits.MILLISECONDS,
                                        label = "Taking Threads Lock"
                                ),
                                @GraphSeries(
                                        color = "#D91414",
                                        source = CheckpointRecord.class,
                                        field = "promo_notify_ms",
                                        inUnits = GCLogUnits.MILLISECONDS,
                                        label = "Notify Time"
                                ),
                                @GraphSeries(
                                        color = "#92AB61",
                                        source = CheckpointRecord.class,
                                        field = "promo_time_ms",
                                        inUnits = GCLogUnits.MILLISECONDS,
                                        label = "Time Being Promoted"
                                ),
                                @GraphSeries(
                                        color = "#826B9A",
                                        source = CheckpointRecord.class,
                                        field = "promo_wakeup_ms",
                                        inUnits = GCLogUnits.MILLISECONDS,
                                        label = "Wakeup Time"
                                ),
                                @GraphSeries(
                                        color = "#DF833E",
                                        source = CheckpointRecord.class,
                                        field = "avg_self_closure_dur",
                                        inUnits = GCLogUnits.MILLISECONDS,
                                        label = "Average Self Closure Time"
                                ),
                                @GraphSeries(
                                        color = "#9EB6D2",
                                        source = CheckpointRecord.class,
                                        field = "avg_thread_closure_dur",
                                        inUnits = GCLogUnits.MILLISECONDS,
                                        label = "Average Thread Closure Time"
                                ),
                                @GraphSeries(
                                        color = "#DCA7A6",
                                        source = CheckpointRecord.class,
                                        field = "checkpoint_time_ms",
                                        inUnits = GCLogUnits.MILLISECONDS,
                                        label = "Checkpoint Time"
                                )
                        }
                ),
                @GraphDescription(
                        title = "Suspend",
                        xlabel = "Elapsed Time",
                        ylabel = "Milliseconds",
                        position = 60,
                        series = {
                                @GraphSeries(
                                        color = "#47A7B9",
                                        source = SafepointRecord.class,
                                        field = "suspend_ms",
                                        label = "Suspend"
                                ),
                                @GraphSeries(
                                        color = "#AC3E39",
                                        source = SafepointRecord.class,
                                        field = "resuspend_ms",
                                        label = "Resuspend"
                                )
                        }
                )
        }
)
public class GCAndSafepointGraphsDescription extends GraphsDefinitionProvider {
}
