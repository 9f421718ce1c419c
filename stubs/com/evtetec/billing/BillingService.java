/*
 * Part of the billing stand-in for Google Play's in-app billing service, which can't be had here.
 * Billing is supported and nothing is paid: a purchase is cancelled and a restore finds nothing,
 * unless a test's own call has marked a product paid. Once unbound it answers nothing.
 */
package com.evtetec.billing;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class BillingService {

    /** Filled only by a test's own call. */
    public static final Set<String> paidProducts = new LinkedHashSet<String>();

    private Context mContext;

    public static class RequestPurchase {
        public final String mProductId;
        public final String mDeveloperPayload;

        public RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }
    }

    public static class RestoreTransactions {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void unbind() {
        mContext = null;
    }

    public boolean checkBillingSupported() {
        if (mContext == null) {
            return false;
        }
        ResponseHandler.answer(new ResponseHandler.Answer() {
            @Override
            public void to(PurchaseObserver observer) {
                observer.onBillingSupported(true);
            }
        });
        return true;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        if (mContext == null) {
            return false;
        }
        final RequestPurchase request = new RequestPurchase(productId, developerPayload);
        final boolean paid = paidProducts.contains(productId);
        ResponseHandler.answer(new ResponseHandler.Answer() {
            @Override
            public void to(PurchaseObserver observer) {
                if (paid) {
                    observer.onRequestPurchaseResponse(request, Consts.ResponseCode.RESULT_OK);
                    purchased(observer, request.mProductId, request.mDeveloperPayload);
                } else {
                    observer.onRequestPurchaseResponse(request, Consts.ResponseCode.RESULT_USER_CANCELED);
                }
            }
        });
        return true;
    }

    public boolean restoreTransactions() {
        if (mContext == null) {
            return false;
        }
        final Set<String> paid = new LinkedHashSet<String>(paidProducts);
        ResponseHandler.answer(new ResponseHandler.Answer() {
            @Override
            public void to(PurchaseObserver observer) {
                for (String productId : paid) {
                    purchased(observer, productId, null);
                }
                observer.onRestoreTransactionsResponse(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
            }
        });
        return true;
    }

    /**
     * The purchase time reported here is the moment of the answer, and a restored purchase carries
     * no developer payload, whereas Google Play's service reports each order's own purchase time
     * and payload.
     */
    private static void purchased(PurchaseObserver observer, String productId, String developerPayload) {
        observer.onPurchaseStateChange(Consts.PurchaseState.PURCHASED, productId, 1, System.currentTimeMillis(), developerPayload);
    }
}
