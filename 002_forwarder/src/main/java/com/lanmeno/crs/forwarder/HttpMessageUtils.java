package com.lanmeno.crs.forwarder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Renders HTTP messages and their content in one line for logging.
 */
public class HttpMessageUtils {

    /**
     * Headers that carry keys or secrets; their values are never printed.
     */
    private static final Set<String> HIDDEN_HEADERS = Set.of("x-api-key", "x-forwarder-key", "x-fw-signature", "x-fw-session-id");

    private HttpMessageUtils() {
    }

    /**
     * Only the size of a content is printed, so the reader index of its buffer is left where it
     * was and the message can be forwarded right after.
     */
    public static String toString(Object msg) {
        if (msg == null) {
            return "null";
        }
        StringJoiner line = new StringJoiner(", ", msg.getClass().getSimpleName() + "{", "}");
        if (msg instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) msg;
            line.add("method=" + request.method()).add("uri=" + request.uri());
        }
        if (msg instanceof HttpResponse) {
            line.add("status=" + ((HttpResponse) msg).status());
        }
        if (msg instanceof HttpMessage) {
            StringJoiner headers = new StringJoiner(", ", "{", "}");
            for (Map.Entry<String, String> header : ((HttpMessage) msg).headers()) {
                boolean hidden = HIDDEN_HEADERS.contains(header.getKey().toLowerCase());
                headers.add(header.getKey() + "=" + (hidden ? "***" : header.getValue()));
            }
            line.add("headers=" + headers);
        }
        ByteBuf content = msg instanceof ByteBufHolder ? ((ByteBufHolder) msg).content() :
                msg instanceof ByteBuf ? (ByteBuf) msg : null;
        if (content != null) {
            line.add("contentBytes=" + content.readableBytes());
        } else if (!(msg instanceof HttpMessage)) {
            line.add(String.valueOf(msg).replace('\n', ' '));
        }
        return line.toString();
    }
}
