/*
 * Splits the agent's own log output into lines and posts each non-empty line as a VM_LOG_ENTRY
 * event whose payload map holds the line under the key log. Until setEventConsumer runs, lines
 * wait in a bounded list; setting the consumer drains that list and posts its lines in order. Once
 * stop or terminate has set stopped, posting does nothing.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.javaagent.client.models.VMEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the agent's own log lines upstream as VM_LOG_ENTRY events; lines written before there is
 * an event consumer are held until it is set.
 */
public class CRSLogService implements ClientService {

    /**
     * While no consumer is set, lines beyond this cap are dropped, not held.
     */
    private static final int MAX_HELD_LINES = 1000;

    private final List<String> held = new ArrayList<>();
    private volatile VmEventConsumer eventConsumer;
    private volatile boolean stopped;

    public void notifyCRSLogEntry(byte[] bytes, int offset, int length) {
        String text = new String(bytes, offset, length, StandardCharsets.UTF_8);
        // Empty pieces left by consecutive newlines are skipped.
        for (String line : text.split("\n")) {
            if (!line.isEmpty()) {
                post(line);
            }
        }
    }

    private void post(String line) {
        VmEventConsumer consumer = eventConsumer;
        if (stopped) {
            return;
        }
        if (consumer == null) {
            synchronized (held) {
                if (held.size() < MAX_HELD_LINES) {
                    held.add(line);
                }
            }
            return;
        }
        Map<String, String> payload = new HashMap<>();
        payload.put("log", line);
        consumer.consumeVMEvent(new VMEvent().eventType(VMEvent.Type.VM_LOG_ENTRY).eventTime(Utils.currentTimeMillis()).eventPayload(payload));
    }

    public void setEventConsumer(VmEventConsumer eventConsumer) {
        this.eventConsumer = eventConsumer;
        List<String> lines;
        synchronized (held) {
            // Copied and cleared under the lock, then posted outside it, so consumeVMEvent is
            // never called while the lock on held is taken.
            lines = new ArrayList<>(held);
            held.clear();
        }
        lines.forEach(this::post);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop(Utils.Deadline deadline) {
        // stop ignores its deadline and does not flush held lines.
        stopped = true;
    }

    @Override
    public void terminate() {
        stopped = true;
    }
}
