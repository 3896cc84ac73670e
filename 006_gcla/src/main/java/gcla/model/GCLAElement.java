package gcla.model;

import gclog.model.api.Timestamp;

/**
 * Something shown at a point of the log's time: a record's point in a graph or a mark.
 */
public interface GCLAElement {
    Timestamp getTimestamp();
}
