/*
 * Holds either a Response or an IOException, never both, because the constructor is private and
 * each factory passes null for the other; hasException tells the two outcomes apart.
 */
package com.lanmeno.crs.javaagent.client;

import java.io.IOException;
import java.util.Arrays;

/**
 * How an exchange with the cloud ended: its response, or the exception it failed with.
 */
public class Result<T> {

    private final Response<T> response;
    private final IOException exception;

    private Result(Response<T> response, IOException exception) {
        this.response = response;
        this.exception = exception;
    }

    public static <T> Result<T> of(Response<T> response) {
        return new Result<>(response, null);
    }

    public static <T> Result<T> failed(IOException exception) {
        return new Result<>(null, exception);
    }

    public boolean hasException() {
        return exception != null;
    }

    public IOException getException() {
        return exception;
    }

    /**
     * The exception wins over the response; an Object[] body is spelled out element by element,
     * e.g. code=400, body=[a, b], instead of the array's type-and-hash string.
     */
    public String errorString() {
        if (exception != null) {
            return exception.toString();
        }
        // Reached only when of was given a null response.
        if (response == null) {
            return "no response";
        }
        Object body = response.getBody();
        return "code=" + response.getCode() + ", body=" + (body instanceof Object[] ? Arrays.toString((Object[]) body) : body);
    }
}
