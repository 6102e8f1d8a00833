/*
 * Checks under Robolectric how IabResult turns a code into success or failure and a message, and
 * how Inventory keeps purchases and sku details apart.
 */
package com.android.vending.billing.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IabResultAndInventoryTest {

    @Test
    public void onlyResponseZeroSucceedsAndTheMessageCarriesTheDescription() {
        // A blank message gives only the code's description, 0:OK; a real message is followed by
        // the description in parentheses.
        IabResult blank = new IabResult(0, "  ");
        assertTrue(blank.isSuccess());
        assertEquals("0:OK", blank.getMessage());
        IabResult canceled = new IabResult(IabHelper.IABHELPER_USER_CANCELLED, "User canceled.");
        assertTrue(canceled.isFailure());
        assertEquals("User canceled. (response: -1005:User cancelled)", canceled.getMessage());
        // A null message with an unknown code gives only the fallback description, 42:Unknown.
        assertEquals("42:Unknown", new IabResult(42, null).getMessage());
    }

    @Test
    public void erasePurchaseForgetsThePurchaseAndKeepsTheDetails() throws Exception {
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase("inapp", "{\"productId\":\"gems\",\"purchaseToken\":\"t1\"}", "sig"));
        inventory.addSkuDetails(new SkuDetails("inapp", "gems"));
        // Erasing by sku removes only the purchase, so the details of gems remain.
        inventory.erasePurchase("gems");
        assertFalse(inventory.hasPurchase("gems"));
        assertTrue(inventory.hasDetails("gems"));
        assertTrue(inventory.getAllPurchases().isEmpty());
    }
}
