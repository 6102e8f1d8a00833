/*
 * Holds a billing response code with a readable message built once at construction. A code of 0
 * counts as success and any other code as failure.
 */
package com.android.vending.billing.util;

/**
 * 表示应用专用计费v3 API的结果
 */
public class IabResult {
    int response;
    String message;
    public IabResult(int response, String message) {
        this.response = response;
        // A null, empty or whitespace-only message is replaced by the code's description.
        // Otherwise the description is appended, so "Item busy" becomes "Item busy (response:
        // <description>)".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }
    public boolean isFailure() {
        return !isSuccess();
    }
    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
