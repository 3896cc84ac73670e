/*
 * Static helpers shared by the forwarder's Netty handlers and by code outside them. One group
 * handles logging: it adds an error's message to the caller's log parameters. Another group
 * handles channels: it closes a channel after a last flushed write, resumes manual reads once a
 * write succeeds, and rewrites the Host header of a request. Closing toward the runtime side
 * writes an HTTP/1.1 response, while closing toward the cloud side flushes an empty buffer; both
 * do nothing on an inactive channel. The rest are stateless conversions and checks: UTF-8 Base64,
 * a flat JSON writer, emptiness tests, executor shutdown within a deadline and a short duration
 * parser.
 */
package com.lanmeno.crs.forwarder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * Contains utility methods which can be used anywhere: inside the forwarder library and somewhere outside of it.
 */
public class ForwarderUtils {

    /**
     * Used by both withExceptionLogging overloads; logException takes its logger as a parameter so
     * callers can log under their own class.
     */
    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(ForwarderUtils.class);

    private ForwarderUtils() {}

    /**
     * Adds ex.getMessage() as the last placeholder value, so message must hold exactly
     * params.length placeholders. The suffix starts with a colon when there are no params and with
     * a comma otherwise: ("Failed: id={}", 7) logs "Failed: id=7, error=<message>". The stack
     * trace is written only at trace level.
     */
    public static void logException(Logger logger, Throwable ex, String message, Object... params) {
        Object[] paramsWithError = new Object[params.length + 1];
        System.arraycopy(params, 0, paramsWithError, 0, params.length);
        paramsWithError[params.length] = ex.getMessage();
        logger.error(message + (params.length == 0 ? ": error={}" : ", error={}"), paramsWithError);
        logger.trace("Detailed stack trace", ex);
    }

    /**
     * Removes each listed handler type that is present and skips absent ones, because
     * ChannelPipeline.remove throws for a missing handler. SimpleRequestListener calls this at the
     * start of each request, to drop handlers left from the previous request on the same channel.
     */
    public static <T extends ChannelHandler> void resetContextPipeline(ChannelHandlerContext ctx, Class<T>[] handlerClasses) {
        ChannelPipeline pipeline = ctx.pipeline();
        for (Class<T> handlerClass : handlerClasses) {
            if (pipeline.get(handlerClass) != null) {
                pipeline.remove(handlerClass);
            }
        }
    }

    /**
     * On an inactive channel nothing is written. Otherwise the CLOSE listener closes the channel
     * once the write completes, whether the write succeeded or failed.
     */
    private static void flushAndClose(Channel ch, Object msg) {
        if (ch.isActive()) {
            ch.writeAndFlush(msg).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * The empty buffer writes no data; it only gives a write future to close on, after any pending
     * writes are flushed.
     */
    public static void closeChannelToCloud(Channel ch) {
        flushAndClose(ch, Unpooled.EMPTY_BUFFER);
    }

    /**
     * A non-null payload gets the prefix "[Forwarder] " and is sent as text/html, with
     * Content-Length set to its UTF-8 byte count. A null payload gives an empty body with
     * Content-Length 0, so the peer can tell where the response ends.
     */
    public static void closeChannelToRuntime(Channel ch, HttpResponseStatus statusCode, String payload) {
        HttpResponse response;
        if (payload != null) {
            ByteBuf content = Unpooled.wrappedBuffer(("[Forwarder] " + payload).getBytes(StandardCharsets.UTF_8));
            response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, statusCode, content);
            response.headers()
                .set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_HTML)
                .set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes());
        } else {
            response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, statusCode);
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
        }
        flushAndClose(ch, response);
    }

    @FunctionalInterface
    public interface ThrowingRunnable<T extends Throwable> {
        void run() throws T;
    }

    /**
     * Logs the failure with the channel id, then rethrows the same throwable. Because E is
     * generic, the callback can declare its own checked exception, and unchecked errors pass
     * through as they are.
     */
    public static <E extends Throwable> void withExceptionLogging(Channel ch, ThrowingRunnable<E> action) throws E {
        try {
            action.run();
        } catch (Throwable e) {
            logException(logger, e, "An exception detected in the channel: channelId={}", ch.id());
            throw e;
        }
    }

    @FunctionalInterface
    public interface ThrowingCallable<T, E extends Throwable> {
        T call() throws E;
    }

    /**
     * Same as the runnable overload, but returns the callable's result when no exception occurs.
     */
    public static <T, E extends Throwable> T withExceptionLogging(Channel ch, ThrowingCallable<T, E> action) throws E {
        try {
            return action.call();
        } catch (Throwable e) {
            logException(logger, e, "An exception detected in the channel: channelId={}", ch.id());
            throw e;
        }
    }

    /**
     * For channels that use manual reads. After a successful write it asks the given channel for
     * its next read, which can differ from the channel written to. On failure it closes the
     * written channel, not the given one.
     */
    public static ChannelFutureListener readNextChunkListener(Channel channel) {
        return future -> {
            if (future.isSuccess()) {
                channel.read();
            } else {
                future.channel().close();
            }
        };
    }

    /**
     * Reads from, or closes, the same channel the write went to.
     */
    public static ChannelFutureListener readNextChunkListener() {
        return future -> {
            if (future.isSuccess()) {
                future.channel().read();
            } else {
                future.channel().close();
            }
        };
    }

    /**
     * Returns the earlier Host value, or null if there was none. When several headers match
     * case-insensitively, the last one wins. set then replaces all of them with the single new
     * value.
     */
    public static String replaceHost(HttpRequest request, String replaceTo) {
        AtomicReference<String> requestHost = new AtomicReference<>();

        request.headers().forEach(it -> {
            if (it.getKey().equalsIgnoreCase(HttpHeaderNames.HOST.toString())) {
                requestHost.set(it.getValue());
            }
        });

        request.headers().set(HttpHeaderNames.HOST, replaceTo);

        return requestHost.get();
    }

    public static String encode(byte[] rawData) {
        return Base64.getEncoder().encodeToString(rawData);
    }

    public static String encode(String rawData) {
        return encode(rawData.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reverses encode(String); Base64.Decoder throws IllegalArgumentException on malformed input.
     */
    public static String decode(String encodedData) {
        return new String(Base64.getDecoder().decode(encodedData.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    // Only basic method to convert map to json (simple implementation, don't use it for complex nested objects)
    public static String mapToJson(Map<?, ?> map) {
        // Keys and scalar values are written through toString inside quotes, so numbers and
        // booleans become JSON strings. Nested maps recurse and collections go through
        // collectionToJson. For example {a=1, b=null, c=[x]} gives {"a":"1","b":null,"c":["x"]}.
        // Entry order follows the map's iteration order.
        StringBuilder json = new StringBuilder();
        json.append("{");

        // Stays empty for the first entry so that no leading comma is written.
        String delimiter = "";
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object k = entry.getKey();
            Object v = entry.getValue();
            json.append(delimiter)
                    .append("\"").append(k).append("\"")
                    .append(":")
                    .append(v == null ? "null" :
                            v instanceof Map ? mapToJson((Map<?, ?>) v) :
                                    v instanceof Collection ? collectionToJson((Collection<Object>) v) :
                                            "\"" + v + "\"");
            delimiter = ",";
        }

        json.append("}");
        return json.toString();
    }

    // Only basic method to convert collection to json (simple implementation, don't use it for complex nested objects)
    public static String collectionToJson(Collection<Object> collection) {
        // Every item is quoted through toString, null included: [1, null] gives ["1","null"].
        // Nested maps or collections are not expanded.
        StringBuilder json = new StringBuilder();
        json.append("[");

        String delimiter = "";
        for (Object item : collection) {
            json.append(delimiter)
                    .append("\"").append(item).append("\"");
            delimiter = ",";
        }

        json.append("]");
        return json.toString();
    }

    /**
     * Only strings, collections and maps can count as empty. Any other non-null object, even an
     * empty array, returns false.
     */
    public static boolean isNullOrEmpty(final Object input) {
        if (input == null) {
            return true;
        }

        if (input instanceof String) {
            return ((String) input).isEmpty();
        }

        if (input instanceof Collection) {
            return ((Collection<?>) input).isEmpty();
        }

        if (input instanceof Map) {
            return ((Map<?, ?>) input).isEmpty();
        }

        return false;
    }

    public static boolean isNotEmpty(final Object input) {
        return !isNullOrEmpty(input);
    }

    /**
     * shutdown refuses new tasks and lets queued ones finish within shutdownTimeout milliseconds.
     * If they do not finish in time, shutdownNow interrupts them and the method returns normally.
     * A TimeoutException comes only when the waiting thread itself is interrupted, after
     * shutdownNow has been called.
     */
    public static void shutdownExecutor(ExecutorService executor, long shutdownTimeout) throws TimeoutException {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(shutdownTimeout, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            throw new TimeoutException("Failed to gracefully shutdown executor in " +
                    shutdownTimeout + "ms");
        }
    }

    /**
     * System.exit ends the JVM with the given status and does not return to the caller.
     */
    public static void shutdownForwarder(int status) {
        System.exit(status);
    }

    /**
     * Parse a simple period in a very primitive format: `{N}d/{N}h/{N}min/{N}sec/{N}ms`, where N should be a positive integer.
     * Any other format will result in `IllegalArgumentException`.
     *
     * @param text to be parsed.
     * @return a `Duration` corresponded to the specified period.
     * @throws IllegalArgumentException in case if period is in a wrong format.
     */
    public static Duration parseSimpleDuration(String text) throws IllegalArgumentException {
        String err = String.format(
                "wrong format: %s, expected period in form {N}d/{N}h/{N}min/{N}sec/{N}ms, where N stays for a positive integer", text);

        // Rejects anything shorter than one digit plus a one-letter unit before any parsing is
        // done.
        if (text.length() < 2) {
            throw new IllegalArgumentException(err);
        }

        try {
            // Splits the text at the first non-digit: "15min" gives num 15 and unit "min". A
            // leading sign or space leaves an empty numeric prefix, and a number beyond int range
            // also makes parseInt throw. Both of these end as IllegalArgumentException in the
            // catch below.
            int numericLastIndex = getNumericLastIndex(text);
            int num = Integer.parseInt(text.substring(0, numericLastIndex));
            String unit = text.substring(numericLastIndex);
            // Units must match exactly, including case, so "5m", "5s" or "5MS" reach the default
            // branch.
            switch (unit) {
                case "d":
                    return Duration.ofDays(num);
                case "h":
                    return Duration.ofHours(num);
                case "min":
                    return Duration.ofMinutes(num);
                case "sec":
                    return Duration.ofSeconds(num);
                case "ms":
                    return Duration.ofMillis(num);
                default:
                    throw new IllegalArgumentException(err);
            }
        } catch (NumberFormatException ignore) {
            throw new IllegalArgumentException(err);
        }
    }

    /**
     * Counts the leading ASCII digits. The result equals the string length when the text has no
     * unit, and the unit then becomes "" and is rejected.
     */
    private static int getNumericLastIndex(String text) {
        int index = 0;
        while (index < text.length() && text.charAt(index) >= '0' && text.charAt(index) <= '9') {
            index++;
        }

        return index;
    }

    /**
     * An immutable value pair with value equality. The protected constructor sends creation
     * through of, but subclasses are still allowed. Because equals requires the same runtime
     * class, a subclass instance never equals a plain Pair holding the same values.
     */
    public static class Pair<T1, T2> {
        public final T1 first;
        public final T2 second;

        protected Pair(T1 first, T2 second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }

            if (object == null || getClass() != object.getClass()) {
                return false;
            }

            Pair<?, ?> pair = (Pair<?, ?>) object;
            return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
        }

        @Override
        public int hashCode() {
            return Objects.hash(first, second);
        }

        @Override
        public String toString() {
            // Formats as "{ a, b}", with a space after the opening brace only.
            return "{ " + first + ", " + second + '}';
        }

        public static <T1, T2> Pair<T1, T2> of(T1 first, T2 second) {
            return new Pair<>(first, second);
        }
    }
}
