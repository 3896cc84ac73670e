package com.lanmeno.crs.javaagent.client;

/**
 * An answer of the cloud: its status code and body.
 */
public class Response<T> {

    private int code;
    private T body;

    public Response<T> code(int code) {
        this.code = code;
        return this;
    }

    public Response<T> body(T body) {
        this.body = body;
        return this;
    }

    public int getCode() {
        return code;
    }

    public T getBody() {
        return body;
    }
}
