/*
 * Part of the billing stand-in for Google Play's in-app billing service, which can't be had here:
 * the purchase states and response codes it answers with.
 */
package com.evtetec.billing;

public class Consts {

    /**
     * Only PURCHASED exists in this stub, whereas Google Play billing also reports canceled and
     * refunded purchases.
     */
    public enum PurchaseState {
        PURCHASED
    }

    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_ERROR
    }
}
