/*
 * Gson fills code and data from one server reply; each call's declared type decides what data
 * holds.
 */
package com.evvodor.http;

public class DataResponse<T> {
    private int code;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
