/*
 * Part of the billing stand-in for Google Play's in-app billing service: hands each answer to the
 * registered observer on that observer's Handler.
 */
package com.evtetec.billing;

public class ResponseHandler {

    private static PurchaseObserver sObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sObserver = observer;
    }

    interface Answer {
        void to(PurchaseObserver observer);
    }

    static synchronized void answer(final Answer answer) {
        final PurchaseObserver observer = sObserver;
        if (observer != null) {
            observer.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    answer.to(observer);
                }
            });
        }
    }
}
