/*
 * Holds, as constants only, the names of the payment parameters shared by the payInfo bundle and
 * the server's JSON.
 */
package com.evvodor;

public final class Constants {

    /**
     * Keys of the payInfo bundle and of the server's JSON. The code reads both by these constants
     * and by the literal names, so each value is the name itself.
     */
    public static final class Keys {
        public static final String PAYINFO = "payInfo";
        public static final String SERVERID = "serverId";
        public static final String PRODUCT = "product";
        public static final String EXTRAINFO = "extraInfo";
        public static final String ROLEID = "roleId";
        public static final String AMOUNT = "amount";
        public static final String SUB_PAYGATE_ID = "subPayGateId";
        /**
         * Each name must stay equal to its own value, because other code uses the literal string
         * as well.
         */
        public static final String CODE = "code";
    }
}
