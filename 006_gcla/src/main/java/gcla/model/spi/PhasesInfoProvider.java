package gcla.model.spi;

import gclog.model.spi.GCLogRecord;

/**
 * An element whose event has phases to show when it is selected.
 */
public interface PhasesInfoProvider {
    GCLogRecord.PhaseInfoList getPhases();
}
