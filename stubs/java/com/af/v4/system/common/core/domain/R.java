// Stand-in for the framework's answer R: {code, msg, data}.
package com.af.v4.system.common.core.domain;

public record R<T>(int code, String msg, T data) {
    public static <T> R<T> ok(T data, String msg) {
        return new R<>(200, msg, data);
    }

    public static <T> R<T> fail(String msg) {
        return new R<>(500, msg, null);
    }

    public T getData() {
        return data;
    }
}
