/*
 * Checked exception that carries an IabResult. Every constructor ends in the (IabResult,
 * Exception) one, so getMessage returns the result's message and getResult returns that same
 * object.
 */
package com.android.vending.billing.util;

/**
 * 表示IAB操作失败的异常，携带对应的IabResult
 */
public class IabException extends Exception {
    IabResult result;

    public IabException(IabResult result) {
        this(result, null);
    }

    /**
     * Wraps the code and text in a new IabResult, so the exception message gets the response
     * description appended.
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult result, Exception cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * 返回导致该异常的IAB结果
     */
    public IabResult getResult() {
        return result;
    }
}
