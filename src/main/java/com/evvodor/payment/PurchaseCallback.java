/*
 * Callbacks reporting a purchase outcome: completion, an error with code and message, or
 * cancellation.
 */
package com.evvodor.payment;

public interface PurchaseCallback {

    void onPurchaseCompleted();

    void onPurchaseError(int errorCode, String errorMessage);

    void onPurchaseCanceled();
}
