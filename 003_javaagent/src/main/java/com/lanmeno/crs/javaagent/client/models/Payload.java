package com.lanmeno.crs.javaagent.client.models;

import java.util.Map;

/**
 * Data sent to the cloud in one request.
 */
public final class Payload {

    private Payload() {
    }

    /**
     * A JSON array of events with the number of events of each type in it.
     */
    public static final class DataWithCounters {
        public final String data;
        public final Map<VMEvent.Type, Integer> counters;

        public DataWithCounters(String data, Map<VMEvent.Type, Integer> counters) {
            this.data = data;
            this.counters = counters;
        }
    }
}
