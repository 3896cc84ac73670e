/*
 * Declares, purely as annotation data, eight graphs in a Heuristics category at position 50, each
 * series reading a named field of HeuristicsRecord. The graphs cover allocation rates, estimated
 * collection lengths, generation sizes, klass ID counts, the heuristic reason code, computed free
 * and needed memory, and estimated time to running out of memory. The class body holds only the
 * nested label converter, which the Reason Code graph names through labelconverter so that its
 * numeric values show as text.
 */
package gcla.impl.heuristics;

import gcla.graphs.GCLogRecordLabelConverter;
import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.record.HeuristicsRecord;

/**
 * Each field value is a plain string, so the compiler does not check it against HeuristicsRecord,
 * and renaming a record field leaves these strings unchanged. Colors are reused by role: New
 * Generation is always #3774A6 and Old Generation is always #DF833E. Permanent Generation is
 * #48A7B9 and Direct is #9EB6D2 in the graphs that show them, so a generation keeps its color
 * across graphs. The only graph that sets labelconverter is Reason Code; every other graph uses
 * the annotation's default for that attribute.
 */
@GraphsDescription(
        category = "Heuristics",
        position = 50,
        graphs = {
            @GraphDescription(
                    title = "Model Klass ID Creation Rate",
                    ylabel = "KlassIds per Second",
                    series = {
                        @GraphSeries(
                                color = "#3774A6",
                                source = HeuristicsRecord.class,
                                field = "klass_id_alloc_per_sec",
                                label = "Klass IDs Per Second")
                    }
            ),
            @GraphDescription(
                    title = "Model Object Creation Rate",
                    ylabel = "Megabytes per Second",
                    series = {
                        @GraphSeries(
                                color = "#3774A6",
                                source = HeuristicsRecord.class,
                                field = "new_gen_alloc_mb_per_sec",
                                label = "New Generation"),
                        @GraphSeries(
                                color = "#DF833E",
                                source = HeuristicsRecord.class,
                                field = "old_gen_alloc_mb_per_sec",
                                label = "Old Generation (Promoted)"),
                        @GraphSeries(
                                color = "#48A7B9",
                                source = HeuristicsRecord.class,
                                field = "perm_gen_alloc_mb_per_sec",
                                label = "Permanent Generation"),
                        @GraphSeries(
                                color = "#9EB6D2",
                                source = HeuristicsRecord.class,
                                field = "direct_memory_alloc_mb_per_sec",
                                label = "Direct")

                    }
            ),
            @GraphDescription(
                    title = "Model Estimated GC Duration",
                    ylabel = "Seconds",
                    series = {
                        @GraphSeries(
                                color = "#3774A6",
                                source = HeuristicsRecord.class,
                                field = "estimated_new_gc_length_seconds",
                                label = "New Generation"),
                        @GraphSeries(
                                color = "#DF833E",
                                source = HeuristicsRecord.class,
                                field = "estimated_old_gc_length_seconds",
                                label = "Old Generation")

                    }
            ),
            @GraphDescription(
                    title = "Sizes of Generations",
                    ylabel = "Megabytes",
                    series = {
                        @GraphSeries(
                                color = "#3774A6",
                                source = HeuristicsRecord.class,
                                field = "new_gen_used_mb",
                                label = "New Generation"),
                        @GraphSeries(
                                color = "#DF833E",
                                source = HeuristicsRecord.class,
                                field = "old_gen_used_mb",
                                label = "Old Generation (Promoted)"),
                        @GraphSeries(
                                color = "#48A7B9",
                                source = HeuristicsRecord.class,
                                field = "perm_gen_used_mb",
                                label = "Permanent Generation"),
                        @GraphSeries(
                                color = "#9EB6D2",
                                source = HeuristicsRecord.class,
                                field = "direct_memory_used_mb",
                                label = "Direct")

                    }
            ),
            @GraphDescription(
                    title = "Number of Klass IDs",
                    ylabel = "Number of KlassIDs",
                    series = {
                        @GraphSeries(
                                color = "#3774A6",
                                source = HeuristicsRecord.class,
                                field = "number_of_kids",
                                label = "Number of Klass IDs")
                    }
            ),
            @GraphDescription(
                    title = "Reason Code",
                    ylabel = "Heuristic Reason Code",
                    labelconverter = HeuristicsGraphsDescription.HeuristicsInfoLabelConverter.class,
                    series = {
                        @GraphSeries(
                                color = "#3774A6",
                                source = HeuristicsRecord.class,
                                field = "reason_code",
                                label = "Heuristic Reason Code")
                    }
            ),
            @GraphDescription(
                    title = "Calculated Free Heap, Old Gen Needed and New Gen Available",
                    ylabel = "Megabytes",
                    series = {
                        @GraphSeries(
                                color = "#3774A6",
                                source = HeuristicsRecord.class,
                                field = "calculated_free_heap",
                                label = "Calculated New Generation Memory Free"),
                        @GraphSeries(
                                color = "#DF833E",
                                source = HeuristicsRecord.class,
                                field = "calculated_future_oldGen_needed",
                                label = "Calculated Future Old Generation Memory Needed"),
                        @GraphSeries(
                                color = "#9EB6D2",
                                source = HeuristicsRecord.class,
                                field = "calculated_newGen_memory_available_for_allocations",
                                label = "Calculated New Generation Memory Available for Allocation")

                    }
            ),
            @GraphDescription(
                    title = "Estimated Time to Out-of-Memory",
                    ylabel = "Seconds",
                    series = {
                        @GraphSeries(
                                color = "#3774A6",
                                source = HeuristicsRecord.class,
                                field = "estimated_time_to_outOfMemory_in_newGen",
                                label = "Estimated Time to Out of Memory in New Generation")
                    }
            )
        }
)
public class HeuristicsGraphsDescription extends GraphsDefinitionProvider {

    // Turns a plotted reason-code value back into readable text. It is public and static so the
    // annotation can refer to it by class literal without needing an enclosing instance.
    public static class HeuristicsInfoLabelConverter implements GCLogRecordLabelConverter {
        @Override
        public String convert(double value) {
            // The int cast truncates toward zero. A value of 3.0 asks for code 3, and 2.9 also
            // becomes code 2, so only whole-number values map back exactly to the code that was
            // plotted.
            return HeuristicsRecord.getReasonForCode((int) value);
        }
    }

}
