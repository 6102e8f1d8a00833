/*
 * Single callback reporting whether an operation succeeded, as one boolean.
 */
package com.evvodor.payment.callback;

public interface ResultCallback {
    void onResult(boolean success);
}
