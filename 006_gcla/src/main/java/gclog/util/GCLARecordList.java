package gclog.util;

import gclog.model.spi.GCLogRecord;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Records of one kind in log order.
 */
public class GCLARecordList<T extends GCLogRecord> extends ArrayList<T> {

    public GCLARecordList() {
    }

    public GCLARecordList(Collection<? extends T> records) {
        super(records);
    }
}
