/*
 * Declares, purely as annotation data, four graphs in a CGroup category at position 75, each
 * plotting SysinfoRecord fields against elapsed time. They show the cgroup memory limit, current
 * usage and peak usage; CPU enforcement period and throttle counts; total throttled time; and CPU
 * time as total, kernel-mode and user-mode. The class has no body, so all of its content lives in
 * the annotation.
 */
package gcla.impl.sysinfo;

import gcla.graphs.GraphDescription;
import gcla.graphs.GraphSeries;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.graphs.GraphsDescription;

import gclog.model.api.GCLogUnits;
import gclog.model.record.SysinfoRecord;

/**
 * Each series's inUnits matches its graph's ylabel, not the suffix of its field name. The memory
 * fields end in _bytes and are tagged MEGABYTES. The CPU usage fields end in _ms but are tagged
 * SECONDS, while the throttled-time field stays MILLISECONDS. The two enforcement counters have no
 * inUnits because they are plain counts of periods. Series colors follow list position: the first
 * series is always #AC3E39, the second #3774A6 and the third #92AB61.
 */
@GraphsDescription(
        category = "CGroup",
        position = 75,
        graphs = {
            @GraphDescription(
                    title = "Memory Use",
                    xlabel = "Elapsed Time",
                    ylabel = "Megabytes",
                    series = {
                        @GraphSeries(
                                color = "#AC3E39",
                                source = SysinfoRecord.class,
                                field = "cg_mem_limit_bytes",
                                inUnits = GCLogUnits.MEGABYTES,
                                label = "CGroup Memory Limit"
                        ),
                        @GraphSeries(
                                color = "#3774A6",
                                source = SysinfoRecord.class,
                                field = "cg_mem_usage_bytes",
                                inUnits = GCLogUnits.MEGABYTES,
                                label = "CGroup Memory Usage"
                        ),
                        @GraphSeries(
                                color = "#92AB61",
                                source = SysinfoRecord.class,
                                field = "cg_mem_max_usage_bytes",
                                inUnits = GCLogUnits.MEGABYTES,
                                label = "CGroup Max Memory Usage"
                        )
                    }
            ),
            @GraphDescription(
                    title = "CPU Enforcement Counters",
                    xlabel = "Elapsed Time",
                    ylabel = "CPU Period Intervals (in cpu.cfs_period_us)",
                    series = {
                        @GraphSeries(
                                color = "#AC3E39",
                                source = SysinfoRecord.class,
                                field = "cg_cpu_throttle_nof_periods",
                                label = "Enforcement"
                        ),
                        @GraphSeries(
                                color = "#3774A6",
                                source = SysinfoRecord.class,
                                field = "cg_cpu_throttle_nof_throttle",
                                label = "Throttled/Limited"
                        )
                    }
            ),
            @GraphDescription(
                    title = "CPU Throttled Time",
                    xlabel = "Elapsed Time",
                    ylabel = "Milliseconds",
                    series = {
                        @GraphSeries(
                                color = "#AC3E39",
                                source = SysinfoRecord.class,
                                field = "cg_cpu_throttle_throttled_ms",
                                inUnits = GCLogUnits.MILLISECONDS,
                                label = "Total Throttled Time"
                        )
                    }
            ),
            @GraphDescription(
                    title = "CPU Use",
                    xlabel = "Elapsed Time",
                    ylabel = "Seconds of CPU Time Consumend by All Tasks in the CGroup",
                    series = {
                        @GraphSeries(
                                color = "#AC3E39",
                                source = SysinfoRecord.class,
                                field = "cg_cpu_usage_ms",
                                inUnits = GCLogUnits.SECONDS,
                                label = "Total CPU Time"
                        ),
                        @GraphSeries(
                                color = "#3774A6",
                                source = SysinfoRecord.class,
                                field = "cg_cpu_system_usage_ms",
                                inUnits = GCLogUnits.SECONDS,
                                label = "CPU Time in Kernel Mode"
                        ),
                        @GraphSeries(
                                color = "#92AB61",
                                source = SysinfoRecord.class,
                                field = "cg_cpu_user_usage_ms",
                                inUnits = GCLogUnits.SECONDS,
                                label = "CPU Time in User Mode"
                        )
                    }
            )
        }
)
public final class CGroupGraphsDescription extends GraphsDefinitionProvider {
}
