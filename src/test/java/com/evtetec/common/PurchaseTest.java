package com.evtetec.common;

import android.app.Activity;
import android.os.Handler;

import com.evtetec.billing.BillingService;
import com.evtetec.billing.Consts.ResponseCode;
import com.evtetec.billing.WMWPurchaseHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.evtetec.common.TestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowToast.showedToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private static final String SKU = Constants.GOOGLE_IAP_CRANKY_SKU;

    @After
    public void unpay() {
        // The set is static, so without this a product marked paid in one test could still be paid
        // in the next.
        BillingService.paidProducts.clear();
    }

    private static BaseActivity start() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Returning before this toast would let a test send requests before billing has been
        // reported available.
        waitFor(() -> showedToast("notifyIAPAvailability true"));
        return activity;
    }

    private static boolean restored(Activity activity) {
        // With no stored key the default false applies, so fresh preferences count as not
        // restored.
        return activity.getPreferences(Activity.MODE_PRIVATE).getBoolean(WMWPurchaseHandler.INITIALIZED, false);
    }

    @Test
    public void firstStartRestoresOnceAndSecondStartDoesNot() throws Exception {
        // The product is paid before the first start, so the start alone must report it, with a
        // trailing true, and set the flag.
        BillingService.paidProducts.add(SKU);
        BaseActivity activity = start();
        assertTrue(showedToast("notifyPurchaseSuccess " + SKU + " true"));
        assertTrue(restored(activity));

        // Forgets the toasts seen so far, so the check below sees only what the second start
        // shows.
        ShadowToast.reset();
        // The new activity is the same class, so getPreferences gives it the same preferences,
        // where the flag is already set; no report is expected.
        start();
        assertFalse(showedToast("notifyPurchaseSuccess " + SKU + " true"));
    }

    @Test
    public void purchaseIsCancelledUnpaidAndSucceedsPaid() throws Exception {
        I_PurchaseHandler handler = start().mPurchaseHandler;
        handler.requestPurchase(SKU);
        waitFor(() -> showedToast("notifyPurchaseCancelled " + SKU));

        BillingService.paidProducts.add(SKU);
        handler.requestPurchase(SKU);
        // A direct purchase is expected to end with a trailing false, unlike the true seen after
        // start or a purchase update.
        waitFor(() -> showedToast("notifyPurchaseSuccess " + SKU + " false"));
    }

    @Test
    public void purchaseUpdateRestoresWhatWasPaid() throws Exception {
        I_PurchaseHandler handler = start().mPurchaseHandler;
        // Marked paid only after start, so the start itself reported nothing for it and only the
        // update below can.
        BillingService.paidProducts.add(SKU);
        handler.requestPurchaseUpdate();
        waitFor(() -> showedToast("notifyPurchaseSuccess " + SKU + " true"));
    }

    @Test
    public void itemInfoGoesOnToThePurchase() throws Exception {
        start().mPurchaseHandler.requestItemInfo(SKU, "cranky");
        // With nothing paid, the expected cancelled toast shows that the item-info request went on
        // to a purchase request.
        waitFor(() -> showedToast("notifyPurchaseCancelled " + SKU));
    }

    @Test
    public void requestsBeforeBillingIsSupportedFail() throws Exception {
        BaseActivity activity = start();
        ShadowToast.reset();
        // A fresh handler, made after start and outside the activity, is expected to fail every
        // request.
        WMWPurchaseHandler handler = new WMWPurchaseHandler(activity, new Handler());
        handler.requestItemInfo(SKU, "cranky");
        handler.requestPurchase(SKU);
        handler.requestRestore();
        handler.requestItemData();
        // Four requests, so at least four toasts since the reset; if fewer come, waitFor fails
        // after ten seconds.
        waitFor(() -> ShadowToast.shownToastCount() >= 4);
        assertTrue(showedToast("notifyProductInfoFailed " + SKU));
        assertTrue(showedToast("notifyIAPAvailability false"));
        assertFalse(showedToast("notifyPurchaseCancelled " + SKU));
    }

    @Test
    public void errorAnswersFailAndTheGeneralErrorRestoresFirst() throws Exception {
        BaseActivity activity = start();
        WMWPurchaseHandler handler = (WMWPurchaseHandler) activity.mPurchaseHandler;
        BillingService.RequestPurchase request = new BillingService.RequestPurchase(SKU, null);

        handler.onRequestPurchaseResponse(request, ResponseCode.RESULT_ITEM_UNAVAILABLE);
        waitFor(() -> showedToast("notifyPurchaseFailed " + SKU));
        assertFalse(restored(activity));

        ShadowToast.reset();
        handler.onRequestPurchaseResponse(request, ResponseCode.RESULT_ERROR);
        // The first general error is expected to set the flag and report no failure.
        waitFor(() -> restored(activity));
        assertFalse(showedToast("notifyPurchaseFailed " + SKU));
        // With the flag now set, the same error is expected to report failure.
        handler.onRequestPurchaseResponse(request, ResponseCode.RESULT_ERROR);
        waitFor(() -> showedToast("notifyPurchaseFailed " + SKU));
    }

    @Test
    public void destroyingUnbindsBilling() throws Exception {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        waitFor(() -> showedToast("notifyIAPAvailability true"));
        I_PurchaseHandler handler = controller.get().mPurchaseHandler;
        controller.pause().stop().destroy();
        handler.requestPurchase(SKU);
        // The condition holds at once, so this idles the main looper a single time, letting any
        // posted answer run before the check.
        waitFor(() -> true);
        assertFalse(showedToast("notifyPurchaseCancelled " + SKU));
    }
}
