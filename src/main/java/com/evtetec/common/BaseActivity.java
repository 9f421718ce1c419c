/*
 * Hosts the game's main screen: on create it binds the toast helper, then starts the purchase
 * handler, LevelOfWeekAssetManager and DoofAssetAMPSManager, while DiscountStoreAssetManager is
 * built only when initializeStoreDiscountAMPS is called. Every notify callback ends in tell, which
 * logs the event and toasts it with the same text. Only the doof manager follows the lifecycle,
 * suspended on pause and resumed on resume. The tests match these toast texts exactly, so changing
 * their wording breaks them.
 */
package com.evtetec.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.cyledor.util.HandlerUtilForToast;
import com.evtetec.billing.WMWPurchaseHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The main activity: starts the asset managers and the purchase handler and receives their
 * notify calls, which arrive on download and billing threads.
 */
public class BaseActivity extends Activity
{
    private static final String TAG = "WMW-BASE";

    /**
     * Declared as the interface, but onDestroy casts it to WMWPurchaseHandler, so it must always
     * hold that class or onDestroy throws ClassCastException.
     */
    I_PurchaseHandler mPurchaseHandler;
    /**
     * Package-private so that tests can read each manager's docsDir.
     */
    LevelOfWeekAssetManager mLevelOfWeekManager;
    DoofAssetAMPSManager mDoofManager;
    DiscountStoreAssetManager mDiscountStoreManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Bound here, on the main thread, so that toasts from other threads show on it.
        HandlerUtilForToast.getInstance().SetContext(this);

        // new Handler() binds to the calling thread's looper, here the main thread; it is created
        // after SetContext, so any callback can already toast.
        mPurchaseHandler = new WMWPurchaseHandler(this, new Handler());

        mLevelOfWeekManager = new LevelOfWeekAssetManager(this);
        mLevelOfWeekManager.initializeAMPS();

        mDoofManager = new DoofAssetAMPSManager(this);
        mDoofManager.initializeAMPS();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mDoofManager.onResumeAMPS();
    }

    @Override
    protected void onPause()
    {
        // Suspends before the base pause; the tests show that a download cut off here is not
        // finished, and that resuming starts no new pass.
        mDoofManager.onSuspendAMPS();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        ((WMWPurchaseHandler) mPurchaseHandler).cleanup();
        super.onDestroy();
    }

    /**
     * Synchronized so that concurrent callers create at most one manager; every call, first or
     * repeated, runs initializeAMPS again on that same instance.
     */
    public synchronized void initializeStoreDiscountAMPS()
    {
        if (mDiscountStoreManager == null)
        {
            mDiscountStoreManager = new DiscountStoreAssetManager(this);
        }
        mDiscountStoreManager.initializeAMPS();
    }

    public void notifyLoWAMPSInitFileSystem(String dir)
    {
        // mkdirs returns false when the directory already exists; the result is ignored, so a
        // repeated call changes nothing.
        new File(dir).mkdirs();
    }

    public void notifyStoreAMPSInitFileSystem(String dir)
    {
        new File(dir).mkdirs();
    }

    /**
     * The caller deletes descFile as soon as this returns, so it is read here.
     */
    public void notifyLoadArchiveDescription(String contentDir, String descFile)
    {
        try
        {
            // Reads the whole file as UTF-8 into one string, so the toast reads e.g.
            // "notifyLoadArchiveDescription <docsDir>Content: <desc>doof</desc>".
            String description = new String(Files.readAllBytes(new File(descFile).toPath()), StandardCharsets.UTF_8);
            tell("notifyLoadArchiveDescription " + contentDir + ": " + description);
        }
        catch (Exception e)
        {
            // A missing or unreadable file is only logged, and no toast is shown.
            Log.e(TAG, "Cannot read " + descFile, e);
        }
    }

    public void notifyAMPSDoofDownloadProgress(float progress)
    {
        // Logged only, never toasted; a test looks for the final "notifyAMPSDoofDownloadProgress
        // 1.0" line in the log.
        Log.i(TAG, "notifyAMPSDoofDownloadProgress " + progress);
    }

    public void notifyAMPSAvailability(boolean available)
    {
        tell("notifyAMPSAvailability " + available);
    }

    public void notifyAMPSDoofDownloadFinished()
    {
        tell("notifyAMPSDoofDownloadFinished");
    }

    public void notifyAMPSDoofDownloadFailed()
    {
        tell("notifyAMPSDoofDownloadFailed");
    }

    public void notifyLoWAMPSDownloadFinished(String dir, String assetName)
    {
        tell("notifyLoWAMPSDownloadFinished " + dir + " " + assetName);
    }

    public void notifyLoWAMPSDownloadFailed()
    {
        tell("notifyLoWAMPSDownloadFailed");
    }

    public void notifyStoreAMPSDownloadFinished(String dir, String assetName)
    {
        tell("notifyStoreAMPSDownloadFinished " + dir + " " + assetName);
    }

    public void notifyStoreAMPSDownloadFailed()
    {
        tell("notifyStoreAMPSDownloadFailed");
    }

    public void notifyIAPAvailability(boolean available)
    {
        tell("notifyIAPAvailability " + available);
    }

    public void notifyPurchaseSuccess(String sku, boolean restored)
    {
        tell("notifyPurchaseSuccess " + sku + " " + restored);
    }

    public void notifyPurchaseFailed(String sku)
    {
        tell("notifyPurchaseFailed " + sku);
    }

    public void notifyPurchaseCancelled(String sku)
    {
        tell("notifyPurchaseCancelled " + sku);
    }

    public void notifyProductInfoFailed(String sku)
    {
        tell("notifyProductInfoFailed " + sku);
    }

    private void tell(String event)
    {
        // Each event goes to the log under TAG and to a toast; ToastMessage may be called from any
        // thread once onCreate has bound the context.
        Log.i(TAG, event);
        HandlerUtilForToast.ToastMessage(event);
    }
}
