/*
 * One row of the server's channel list, filled by Gson from listPayChannel's reply. The name is
 * the title shown in the list, and the other fields decide how choosing that row pays.
 */
package com.evvodor.payment;

/**
 * A payment channel from the server's list. payType 1 is Google Play (online, or offline through
 * the billing app in packageName), 2 a pay URL fetched for subPayGateId, 3 the web payment page.
 */
public class PaymentChannel {
    private String name;
    private int payType;
    private boolean online;
    private String packageName;
    private String subPayGateId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public boolean isOnline() {
        return online;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSubPayGateId() {
        return subPayGateId;
    }
}
