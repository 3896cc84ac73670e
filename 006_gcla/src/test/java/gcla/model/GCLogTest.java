/*
 * Tests GCLog loading against the sample log and against small logs written to a temporary
 * directory. They check the record counts and calculated fields of each kind, that bad lines are
 * reported with their line numbers while the other lines still load, and the header rules:
 * whole-token markers, ignored unknown columns, and grouped double headers. They also check unit
 * conversions and timestamp deltas. The last test saves a user mark through GCLAContext and
 * MarksModel and reads it back when the same log is opened again.
 */
package gcla.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gcla.marks.Mark;
import gcla.marks.MarksModel;

import gclog.model.api.GCLogUnits;
import gclog.model.api.Timestamp;
import gclog.model.infotype.CPUInfo;
import gclog.model.record.CheckpointRecord;
import gclog.model.record.GCRecord;
import gclog.model.record.HeuristicsRecord;
import gclog.model.record.SafepointRecord;
import gclog.model.record.SysinfoRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GCLogTest {

    /**
     * A relative path, so the tests must run with the module directory as the working directory.
     */
    static final Path SAMPLE = Path.of("sample/sample-gc.log");

    /**
     * JUnit supplies a fresh directory for each test, so written logs and saved marks never carry
     * over between tests.
     */
    @TempDir
    Path dir;

    @Test
    void sampleLogGivesEveryKindOfRecordWithItsCalculatedFieldsAndTheCpuInfo() throws Exception {
        GCLog log = new GCLog(SAMPLE);
        assertEquals(List.of(), log.getErrors());
        // Counts in the order Heuristics, Sysinfo, GC, Safepoint, Checkpoint; any change to the
        // sample file changes them.
        assertEquals(List.of(30, 30, 20, 39, 25), List.of(log.getRecords(HeuristicsRecord.class).size(), log.getRecords(SysinfoRecord.class).size(),
                log.getRecords(GCRecord.class).size(), log.getRecords(SafepointRecord.class).size(), log.getRecords(CheckpointRecord.class).size()));

        HeuristicsRecord first = log.getRecords(HeuristicsRecord.class).get(0);
        assertEquals(2.0, first.getEventTimestamp().getAs(TimeUnit.SECONDS));
        assertEquals(4096 - 256 - 128 - first.new_gen_used_mb - first.old_gen_used_mb - first.perm_gen_used_mb, first.calculated_free_heap);
        // The first record's rate is its new generation size over its time.
        assertEquals(first.calculated_newGen_memory_available_for_allocations / (first.new_gen_used_mb / 2.0),
                first.estimated_time_to_outOfMemory_in_newGen, 1e-9);
        HeuristicsRecord second = log.getRecords(HeuristicsRecord.class).get(1);
        assertEquals(second.calculated_newGen_memory_available_for_allocations / second.new_gen_alloc_mb_per_sec,
                second.estimated_time_to_outOfMemory_in_newGen, 1e-9);
        assertEquals("Allocation rate", HeuristicsRecord.getReasonForCode(0));

        List<SysinfoRecord> sysinfo = log.getRecords(SysinfoRecord.class);
        // The first record has nothing earlier to compare with, so its delta is 0; record 5 is
        // expected to hold its page-in change since record 0.
        assertEquals(0, sysinfo.get(0).delta_pageIn);
        assertEquals(sysinfo.get(5).pageIn - sysinfo.get(0).pageIn, sysinfo.get(5).delta_pageIn);
        assertEquals(16384 - 6144, sysinfo.get(0).sysLinuxMemTotal);
        assertEquals(2048, sysinfo.get(0).swapMax);
        assertTrue(sysinfo.get(29).cg_cpu_throttle_nof_throttle > 0);
        assertEquals(1200 + 300 + 800 + 600, sysinfo.get(0).cacheUseTotal);

        SafepointRecord safepoint = log.getRecords(SafepointRecord.class).get(0);
        assertEquals(safepoint.total_time_ms - safepoint.ttsp_ms, safepoint.total_no_ttsp_time_ms, 1e-9);
        assertTrue(log.getRecords(GCRecord.class).get(4).isOld());
        assertEquals(8, log.getInfo(CPUInfo.class).processor_count);
        assertEquals(4, log.getInfo(CPUInfo.class).physical_core_count);
    }

    @Test
    void malformedLinesAreReportedWithTheirLineNumbersAndTheRestLoads() throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(SAMPLE));
        lines.add(11, "GC New false not-a-number 1.0 2.0 0.1 0.2");
        lines.add(12, "SAFEPOINT 1.0 Deoptimize");
        Path broken = Files.write(dir.resolve("broken.log"), lines);
        GCLog log = new GCLog(broken);
        assertEquals(2, log.getErrors().size(), log.getErrors().toString());
        assertTrue(log.getErrors().get(0).startsWith("line 12: invalid value of start_sec"), log.getErrors().get(0));
        assertTrue(log.getErrors().get(1).startsWith("line 13: expected 8 values, found 2"), log.getErrors().get(1));
        // Same counts as the clean sample, so the two bad lines yield no records and do not stop
        // the lines after them.
        assertEquals(20, log.getRecords(GCRecord.class).size());
        assertEquals(39, log.getRecords(SafepointRecord.class).size());
        // Every sample line after index 11 moves down by two, and the recorded line number follows
        // the file as written.
        assertEquals(14, log.getRecords(HeuristicsRecord.class).get(0).getLogLineNumber());
    }

    @Test
    void parserRules() throws Exception {
        Path log = Files.write(dir.resolve("rules.log"), List.of(
                "GC New false 1.0 1.1 1.2 0.1 0.2",
                "GCH type unknownColumn start(s)",
                "GC New extra 3.0",
                "GC-X Old 9.0",
                "GCH-X type start(s)",
                "GPGC-HH  Model MB/sec . .  Sizes MB . .",
                "GPGC-HH  Direct            Direct        Time(secs)",
                "GPGC-H   7.5               12            4.0",
                "SYSINFOH end(s) cgMem_usage_bytes",
                "SYSINFO 5.0 1048576"));
        GCLog parsed = new GCLog(log);
        // A data line before its header is refused; markers are whole tokens.
        assertEquals(List.of("line 1: GC data line before its header"), parsed.getErrors());
        GCRecord gc = parsed.getRecords(GCRecord.class).get(0);
        assertEquals(3.0, gc.start_sec);
        assertEquals(0.0, gc.end_sec);
        assertEquals(1, parsed.getRecords(GCRecord.class).size());
        // Columns of one name are told apart by their groups; an unknown group leaves the field.
        HeuristicsRecord heuristics = parsed.getRecords(HeuristicsRecord.class).get(0);
        // The two "Direct" columns have the same name and are told apart by their groups: the
        // first falls under the MB/sec group and the second, at position 27, under the Sizes
        // group.
        assertEquals(7.5, heuristics.direct_memory_alloc_mb_per_sec);
        assertEquals(12, heuristics.direct_memory_used_mb);
        assertEquals(0.0, heuristics.timestamp_secs);
        // The log has no HDR line, so the Integer field stays null rather than 0.
        assertNull(parsed.getHeader().java_heap_Xmx_mb);
        assertEquals(1048576.0, parsed.getRecords(SysinfoRecord.class).get(0).cg_mem_usage_bytes);
        // A first record with nothing used at time 0 still gets a finite out-of-memory estimate.
        Path first = Files.write(dir.resolve("first.log"), List.of("HDR java_heap_Xmx_mb=4096",
                "GPGC-HH       Time(secs)    Sizes MB",
                "GPGC-HH       Time          New",
                "GPGC-H        0.0           0"));
        assertTrue(Double.isFinite(new GCLog(first).getRecords(HeuristicsRecord.class).get(0).estimated_time_to_outOfMemory_in_newGen));

        // The receiver is the value's unit and the argument is the target unit, e.g. 1048576 bytes
        // is 1.0 megabyte and 1500 ms is 1.5 s; units of different kinds cannot be converted.
        assertEquals(1.0, GCLogUnits.BYTES.convert(1048576, GCLogUnits.MEGABYTES));
        assertEquals(1.5, GCLogUnits.MILLISECONDS.convert(1500, GCLogUnits.SECONDS));
        assertEquals(42.0, GCLogUnits.COUNT.convert(42, GCLogUnits.NONE));
        assertThrows(IllegalArgumentException.class, () -> GCLogUnits.BYTES.convert(1, GCLogUnits.SECONDS));
        // delta subtracts the second timestamp from the first: 1.5 s minus 1250 ms gives 250 ms.
        assertEquals(250.0, Timestamp.delta(Timestamp.of(1.5, TimeUnit.SECONDS), Timestamp.of(1250, TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS));
    }

    @Test
    void userMarksAreSavedPerLogAndRestoredWhenItIsOpenedAgain() throws Exception {
        // Points the configuration directory at the temporary directory, so saved marks land there
        // and not in a real user's settings.
        System.setProperty("gcla.configDir", dir.toString());
        GCLAContext.open(new GCLog(SAMPLE));
        MarksModel marks = GCLAContext.lookup(MarksModel.class);
        // The label holds a tab, which is expected to come back as a space after the save and
        // restore.
        Mark mark = new Mark(Timestamp.of(10.5, TimeUnit.SECONDS), Mark.USER_CATEGORY, 42, "spike\there", true);
        marks.addMark(mark);
        // A second GCLog of the same file must give the same UID, because the marks file is named
        // after it.
        Path saved = dir.resolve("marks").resolve(new GCLog(SAMPLE).getLogUID());
        // Saving happens some time after addMark returns, so the test polls instead of checking
        // once.
        waitFor(() -> Files.exists(saved));

        GCLAContext.open(new GCLog(SAMPLE));
        MarksModel reopened = GCLAContext.lookup(MarksModel.class);
        assertEquals(1, reopened.getMarks().size());
        Mark restored = reopened.getMarks().first();
        assertEquals(List.of(10.5, 42, "User", "spike here", true), List.of(restored.getTimestamp().getAs(TimeUnit.SECONDS),
                restored.getLogLineNumber(), restored.getCategory(), restored.getLabel(), restored.isUserMark()));

        reopened.removeMark(restored);
        // Removing the last mark is expected to delete the file instead of leaving an empty one.
        waitFor(() -> !Files.exists(saved));
        assertFalse(Files.exists(saved));
    }

    /**
     * Polls up to 50 times at 100 ms intervals, about 5 seconds in all, then asserts once more so
     * that a timeout fails the test.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
