/*
 * Connects in-app billing to the game's BaseActivity. Requests go out through a BillingService,
 * and results come back as PurchaseObserver callbacks that are turned into notify calls on the
 * activity. mIsSupported is set only by onBillingSupported and gates every request. A private
 * preference under INITIALIZED records whether a restore has completed: starting or failing a
 * purchase clears it, a successful restore sets it, and a support check that finds it clear starts
 * a restore. systemError lets one unclassified purchase failure trigger a restore before any
 * failure is reported.
 */
package com.evtetec.billing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.evtetec.common.BaseActivity;
import com.evtetec.common.Constants;
import com.evtetec.common.I_PurchaseHandler;

public class WMWPurchaseHandler extends PurchaseObserver implements I_PurchaseHandler
{
    private enum Managed { MANAGED, UNMANAGED };
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final String TAG = "WMW-G-IAP";
    /**
     * Single entry whose sku and name seed mSku and mItemName.
     */
    private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
        new CatalogEntry(Constants.GOOGLE_IAP_CRANKY_SKU, "", Managed.MANAGED),
    };    
    /**
     * Preference key in the activity's private preferences; true only after a successful restore
     * with no purchase started or failed since.
     */
    public static final String INITIALIZED = "Google_IAP_Initialized_2";

    private Activity mActivity;
    private BillingService mBillingService;
    private String mPayloadContents = null;

    private String mItemName = CATALOG[0].name;
    /**
     * Replaced by each requestPurchase call; timerNotify and a failed restore report whatever
     * value it holds then.
     */
    private String mSku = CATALOG[0].sku;
    private boolean mIsSupported = false;
    /**
     * True from requestRestore until the next purchase or item-data request, and passed to
     * notifyPurchaseSuccess so the activity can tell restored items from new ones.
     */
    private boolean isRestoreRequest = false;
    private boolean willSendNotification = false;
    /**
     * Set by the first unclassified purchase failure; while set, a second such failure is reported
     * instead of restoring again. Cleared by requestPurchase and by the restore that
     * onBillingSupported starts.
     */
    private boolean systemError = false;

    /**
     * Reports a purchase failure for the current mSku at the moment it runs.
     */
    private Runnable timerNotify = new Runnable()
    {
        @Override
        public void run()
        {
            Log.i("WMP", "timerNotify notifyPurchaseFailed: " + mSku);
            ((BaseActivity)mActivity).notifyPurchaseFailed(mSku);
        }
    };

    public WMWPurchaseHandler(Activity activity, Handler uiThread)
    {
        super(activity, uiThread);
        mActivity = activity;
        mBillingService = new BillingService();
        mBillingService.setContext(activity);
        
        ResponseHandler.register(this);
        // mIsSupported stays false until onBillingSupported(true) runs, so any request made before
        // then only reports IAP as unavailable.
        if (!mBillingService.checkBillingSupported())
        {
  
        }
    }

    /**
     * Re-registers this observer; every request method calls it first.
     */
    public void enabled()
    {
        ResponseHandler.register(this);
    }

    public void disabled()
    {
        
    }

    public void cleanup()
    {
        mBillingService.unbind();
    }

    @Override
    public void onBillingSupported(boolean supported)
    {
        Log.i(TAG, "supported: " + supported);
        if (supported)
        {
            mIsSupported = true;
            willSendNotification = true;
            
            SharedPreferences prefs = mActivity.getPreferences(Activity.MODE_PRIVATE);
            boolean isRestored = prefs.getBoolean(INITIALIZED, false);
            // A missing or false flag means no restore has completed since the last purchase
            // attempt. A restore therefore runs with systemError cleared, and the items it returns
            // are reported with isRestoreRequest true.
            if (!isRestored)
            {
                systemError = false;
                willSendNotification = false;
                requestRestore();
            }
        } else 
        {
            mIsSupported = false;
        }
        
        ((BaseActivity)mActivity).notifyIAPAvailability(supported);
    }


    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload)
    {
        Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

        if (developerPayload != null)
            Log.i(TAG, "developerPayload: " + developerPayload);

        // it's PURCHASED
        if (purchaseState == Consts.PurchaseState.PURCHASED)
        {
            // After an error-triggered restore, items are passed to notifyPurchaseSuccess with
            // isRestoreRequest false, so they count as new purchases rather than restores.
            if (systemError)
                isRestoreRequest = false;
            
            ((BaseActivity)mActivity).notifyPurchaseSuccess(itemId, isRestoreRequest);
        }
    }

    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
    {
        boolean failed = false;
        Log.d(TAG, request.mProductId + ": " + responseCode);
        // OK only means the request was accepted; the item itself is reported later through
        // onPurchaseStateChange.
        if (responseCode == Consts.ResponseCode.RESULT_OK)
        {
            Log.i(TAG, "purchase was successfully sent to server");
        } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
        {
            Log.i(TAG, "user cancelled purchase");
            ((BaseActivity)mActivity).notifyPurchaseCancelled(request.mProductId);
        } else if (responseCode == Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE || responseCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE || responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE)
        {
            Log.i(TAG, "purchase unavailable");
            failed = true;
            ((BaseActivity)mActivity).notifyPurchaseFailed(request.mProductId);
        } else
        {
            Log.i(TAG, "purchase failed");
            // The first unclassified failure restores transactions instead of reporting. Only a
            // second one, with systemError already set, reaches notifyPurchaseFailed.
            if (systemError == false)
            {
                systemError = true;
                willSendNotification = false;
                requestRestore();
            }
            else
            {
                ((BaseActivity)mActivity).notifyPurchaseFailed(request.mProductId);
            }
            failed = true;
        }
        
        // Any failure clears INITIALIZED, so the next onBillingSupported(true) starts a restore.
        if (failed)
        {
            SharedPreferences prefs = mActivity.getPreferences(Activity.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(INITIALIZED, false);
            edit.commit();
        }
    }
    
    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
    {
        if (responseCode == Consts.ResponseCode.RESULT_OK)
        {
            Log.d(TAG, "completed RestoreTransactions request");
            SharedPreferences prefs = mActivity.getPreferences(Activity.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(INITIALIZED, true);
            edit.commit();
        } else
        {
            // A failed restore leaves INITIALIZED unchanged and reports failure for the current
            // mSku.
            Log.d(TAG, "RestoreTransactions error: " + responseCode);
            ((BaseActivity)mActivity).notifyPurchaseFailed(mSku);
        }
        willSendNotification = true;
    }
    
    /**
     * Only clears isRestoreRequest and logs the catalog item; nothing is sent to the billing
     * service.
     */
    public void requestItemData()
    {
        enabled();
        if (!mIsSupported)
        {
            ((BaseActivity)mActivity).notifyIAPAvailability(mIsSupported);

            Log.i(TAG, "IAP is not supported");
            return;
        }
        isRestoreRequest = false;
        Log.d(TAG, "item data: " + mItemName + " sku: " + mSku);
    }
    
    public void requestPurchase(String itemID)
    {
        enabled();

        // INITIALIZED is cleared before buying, so if no restore completes afterwards, the next
        // onBillingSupported(true) restores transactions.
        SharedPreferences prefs = mActivity.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(INITIALIZED, false);
        edit.commit();

        // mSku changes even when billing is unsupported and the method returns early.
        mSku = itemID;
        if (!mIsSupported)
        {
            ((BaseActivity)mActivity).notifyIAPAvailability(mIsSupported);
                
            Log.i(TAG, "IAP is not supported");
            return;
        }
        // Each new purchase re-arms the restore-on-error path in onRequestPurchaseResponse.
        systemError = false;
        isRestoreRequest = false;
        Log.d(TAG, "buying: " + mItemName + " sku: " + mSku);
        if (!mBillingService.requestPurchase(mSku, mPayloadContents))
        {

        }
    }
    
    public void requestRestore()
    {
        enabled();

        if (!mIsSupported)
        {
            ((BaseActivity)mActivity).notifyIAPAvailability(mIsSupported);
            
            Log.i(TAG, "IAP is not supported");
            return;
        }
        // Stays true until a purchase or item-data request clears it, so every PURCHASED callback
        // in between is reported as a restore.
        isRestoreRequest = true;
        Log.d(TAG, "restoring...");
        if (!mBillingService.restoreTransactions())
        {

        }
    }
    public void requestPurchaseUpdate()
    {
        requestRestore();
    }

    /**
     * When billing is supported this starts a full purchase of itemID; itemName appears only in
     * the log.
     */
    public void requestItemInfo(String itemID, String itemName)
    {
        enabled();

        if (!mIsSupported)
        {
            ((BaseActivity)mActivity).notifyProductInfoFailed(itemID);

            Log.i(TAG, "IAP is not supported");
            return;
        }
        Log.d(TAG, "requesting item info: " + itemName);
        requestPurchase(itemID);
    }
    
    private static class CatalogEntry
    {
        public String sku;
        public String name;
        public Managed managed;

        public CatalogEntry(String sku, String name, Managed managed)
        {
            this.sku = sku;
            this.name = name;
            this.managed = managed;
        }
    }
}
