package com.lanmeno.crs.javaagent.client;

import com.lanmeno.crs.javaagent.json.JSONStaticSerializer;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Time, hex and JSON helpers of the agent.
 */
public final class Utils {

    /**
     * Writes the agent's JSON, pretty printed when the PRETTY_PRINT_JSON tweak is on.
     */
    public static final JSONStaticSerializer serializer = new JSONStaticSerializer(Tweaks.PRETTY_PRINT_JSON);

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Utils() {
    }

    /**
     * A monotonic count in nanoseconds, for elapsedTimeMillis.
     */
    public static long currentTimeCount() {
        return System.nanoTime();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The milliseconds since a currentTimeCount().
     */
    public static long elapsedTimeMillis(long startTimeCount) {
        return TimeUnit.NANOSECONDS.toMillis(currentTimeCount() - startTimeCount);
    }

    /**
     * Lower-case hex of the bytes, null for null.
     */
    public static String encodeToStringOrNull(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            hex[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(hex);
    }

    @FunctionalInterface
    public interface InterruptibleFunction<T> {
        T apply(long remainingMillis) throws InterruptedException;
    }

    @FunctionalInterface
    public interface InterruptibleConsumer {
        void accept(long remainingMillis) throws InterruptedException;
    }

    /**
     * A point in time by which something must be done.
     */
    public static final class Deadline {

        private final long deadlineCount;

        private Deadline(long deadlineCount) {
            this.deadlineCount = deadlineCount;
        }

        public static Deadline in(long duration, TimeUnit unit) {
            return new Deadline(currentTimeCount() + unit.toNanos(duration));
        }

        /**
         * False for no deadline (null).
         */
        public static boolean hasExpired(Deadline deadline) {
            return deadline != null && deadline.hasExpired();
        }

        public boolean hasExpired() {
            return currentTimeCount() - deadlineCount >= 0;
        }

        /**
         * The time left, 0 once expired.
         */
        public long remainder(TimeUnit unit) {
            return Math.max(0, unit.convert(deadlineCount - currentTimeCount(), TimeUnit.NANOSECONDS));
        }

        /**
         * Applies the function to the milliseconds left, or gives empty once expired.
         */
        public <T> Optional<T> applyIfNotExpired(InterruptibleFunction<T> function) throws InterruptedException {
            long remaining = remainder(TimeUnit.MILLISECONDS);
            return hasExpired() || remaining == 0 ? Optional.<T>empty() : Optional.ofNullable(function.apply(remaining));
        }

        /**
         * Runs with the milliseconds left, unless expired.
         */
        public void runIfNotExpired(InterruptibleConsumer consumer) throws InterruptedException {
            long remaining = remainder(TimeUnit.MILLISECONDS);
            if (!hasExpired() && remaining > 0) {
                consumer.accept(remaining);
            }
        }
    }
}
