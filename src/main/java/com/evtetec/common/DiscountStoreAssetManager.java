/*
 * Keeps a local copy of the discount store's downloadable assets in step with a server catalog,
 * using DMOAssetManager and receiving its callbacks as delegate. initializeAMPS must run first: it
 * creates dam, loads the saved local catalog from docsDir, and, when the network is reachable,
 * requests the server catalog. assetManagerServerListDidFinishLoading then queues downloads for
 * new, newer or unfinished assets. The catalog file is rewritten after that pass and after every
 * completed download. Outcomes reach BaseActivity through its notifyStoreAMPS methods.
 */
package com.evtetec.common;

import android.os.Environment;
import android.util.Log;

import com.dmo.ampslib.DMOAsset;
import com.dmo.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.dmo.ampslib.DMOAssetManager;
import com.dmo.ampslib.DMOAssetManagerDelegateProtocol;

import java.io.IOException;
import java.util.List;

public class DiscountStoreAssetManager implements DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol
{
    /**
     * Created in initializeAMPS; every callback below uses it and so relies on that call having
     * succeeded.
     */
    private DMOAssetManager dam;

    // Local path to save assets in external storage
    public String docsDir = "/";

    private BaseActivity mBaseActivity;
    private boolean didFilePathSetup = false;

    private String catalogFileName = "DiscountStoreLocalAmpsCatalog.plist";	// This is the local catalog save name
    /**
     * True when no saved catalog could be read; passed with the server-catalog request and cleared
     * once a catalog is restored or saved.
     */
    private boolean buildCatalog = true;
    private boolean hasAssetsToDownload = false;

    /**
     * These values identify the app, locale, quality, version, device and screen size to
     * DMOAssetManager when initializeAMPS creates it.
     */
    private String locale = "ge";

    private String quality = "HQ";

    private String appVersion = "1.0";
    private String device = "android";
    private String screenSize = "0480x0800";
    private String appName = "discountstore";

    private String kLocDiscountStoreFolderName = "discountstore";
    private String kLocDiscountStoreAssetName = "DiscountStoreAsset";

    private String TAG = "WMW-STORE-AMPS";
    
    //-----------------------------------------------------------------
	//  DiscountStoreAssetManager
	//
	//-----------------------------------------------------------------
    public DiscountStoreAssetManager(BaseActivity baseActivity)
    {
    	// The docsDir built below ends with a slash, so file names are appended directly, as in
    	// docsDir + catalogFileName.
    	mBaseActivity = baseActivity;
    	
        //  requires WRITE_EXTERNAL_STORAGE permission
        docsDir = Environment.getExternalStorageDirectory() + "/Android/data/" + mBaseActivity.getPackageName() + "/amps/DiscountStore/";
    }
    
    //-----------------------------------------------------------------
	//  initializeAMPS
	//
	//-----------------------------------------------------------------
    public void initializeAMPS()
    {
        // The activity hears about docsDir only on the first call; later calls still rebuild dam.
        if (!didFilePathSetup)
        {
        	mBaseActivity.notifyStoreAMPSInitFileSystem(docsDir);
            didFilePathSetup = true;
        }
        
        // Setup errors are printed and swallowed, so the activity gets no failure notice from this
        // method.
        try
        {
            // Create the asset manager for the local path and the target app, locale, quality and device
            dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion, device, screenSize);

            // Allow downloads to work on mobile networks as well
            dam.setNetworkUseWifiOnly(false);
            // Uses the production server and downloads one asset at a time.
            dam.useStagingServer(false);
            dam.setMaxConcurrentDownloads(1);
            
            // Read the local download catalog history
            try
            {
                // A readable catalog file means assets were recorded before, so buildCatalog
                // becomes false for the server request.
                dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);
                buildCatalog = false;
            }
            catch (IOException e)
            {
                //  first time through should throw this
                e.printStackTrace();
                buildCatalog = true;
            }

            Log.i(getClass().getSimpleName(), "Network Reachable: " + dam.isNetworkReachable(mBaseActivity.getApplicationContext()));

            if (dam.isNetworkReachable(mBaseActivity.getApplicationContext()))	// CHECK FOR INTERNET ACCESS
            {
                // Check the server catalog for new or updated assets
                dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, this);
                Log.d(TAG, "downloadAssetCatalogFromServerBuildAssetCatalog");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------------
    //  assetManagerServerListDidFinishLoading
    //
    //  After sever catalog is downloaded, then do this
    //-----------------------------------------------------------------
    @Override
    public void assetManagerServerListDidFinishLoading()
    {
        Log.d(TAG, "Serverlist finished loading.");
        try
        {
            // Assets missing from the local catalog are added to it and downloaded,
            // then the local catalog is saved

        	List<DMOAsset> serverCatalog = dam.getServerAssetCatalog();
        	Log.d(TAG, "sever catalog size: " + serverCatalog.size());

        	for (int i=0;i<serverCatalog.size();i++) {
        		DMOAsset serverAsset = serverCatalog.get(i);	// This is the asset from the server catalog

        		// Each asset has its own try, so one failing asset does not stop the rest of the
        		// loop.
        		try
        		{
        			Log.d(TAG, "[server asset] assetNAme: " + serverAsset.getAssetName() + " fileName: " + serverAsset.getFileName() + " isArchive: " + serverAsset.isArchive());
        			
                    // Attempt to find the asset in the local catalog
                	DMOAsset localAsset=dam.getCurrentLocalAssetCatalog().get(serverAsset.getAssetName());

                    // The flag decides the case. A local entry that is downloaded and not older
                    // needs nothing. A local entry not marked downloaded, or one older than the
                    // server's, is resumed. No local entry means the server entry is added, then
                    // downloaded.
                    boolean needToResumeDownload=false;
                    if (localAsset!=null)
                    {
                        //  Compare local to server versions
                    	Log.i(TAG, "localAsset version: " + localAsset.getAssetVersion());
                    	Log.i(TAG, "serverAsset version: " + serverAsset.getAssetVersion());
                        
                        if(dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName()))
                        {
                        	Log.d(TAG, "serverHasNewerVersionForAssetNamed");
                        }

                        if (localAsset.isDownloaded()==false) {Log.d(TAG, "!isDownloaded");}

                        Log.d(TAG, "localAsset: " + localAsset.getFileName() + " isDownloaded: " + localAsset.isDownloaded());
                        if (dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName()) || localAsset.isDownloaded() == false) 
                        {
                            needToResumeDownload=true;
                        }
                    }
                    else
                    {
                        //  no local asset found
                    	dam.getCurrentLocalAssetCatalog().put(serverAsset.getAssetName(), serverAsset);
                    	// The server asset object itself is now the local entry, so its state is
                    	// what later catalog saves record.
                    	Log.d(TAG, "[No local asset found]  assetName: " + serverAsset.getAssetName() + " fileName: " + serverAsset.getFileName() + " version: " + serverAsset.getAssetVersion() + " ADDED!!");
                        needToResumeDownload = true;
                    }

                    if (needToResumeDownload)
                    {
                        // Called once per asset; with one concurrent download allowed, these run
                        // in turn.
                        dam.resumeDownloadingAssets(serverAsset, this);
                        Log.d(TAG, "Kick off downloading: " + serverAsset.getAssetName());
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            // SAVE THE LOCAL ASSET CATALOG so we can checkagainst what is already downloaded
            dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
            buildCatalog	=	false;
        }
        catch (IOException ex)
        {
            // A failed save only logs; queued downloads continue, and onAssetDownloadComplete
            // saves again.
            Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName);
        }
    }

    //-----------------------------------------------------------------
    //  assetManagerServerListDidFailWithError
    //
    //-----------------------------------------------------------------
    @Override
    public void assetManagerServerListDidFailWithError(Throwable throwable)
    {
    	 System.out.println("Serverlist finished failed.");
    	 // Any server-list failure reaches the activity as a plain download failure; the throwable
    	 // is not passed on.
    	 mBaseActivity.notifyStoreAMPSDownloadFailed();
    }
    
    //-----------------------------------------------------------------
    //  onAssetDownloadAllFinished
    //
    //-----------------------------------------------------------------
    @Override
    public void onAssetDownloadAllFinished()
    {
    	Log.d(TAG, "onAssetDownloadAllFinished");
    }
    
    //-----------------------------------------------------------------
    //  onAssetDownloadComplete
    //
    //-----------------------------------------------------------------
    @Override
    public void onAssetDownloadComplete(String assetName)
    {
        // Saves after each finished asset so its downloaded state is on disk for the next
        // initializeAMPS; the activity is notified even if the save fails.
        Log.d(TAG, "onAssetDownloadComplete: " + assetName);
        try
        {
            // SAVE THE LOCAL ASSET CATALOG
            dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
        }
        catch (IOException e)
        {
            Log.d(TAG, "Cannot save to: " + docsDir + catalogFileName);
        }
        
        mBaseActivity.notifyStoreAMPSDownloadFinished(docsDir, assetName);
    }

    //-----------------------------------------------------------------
    //  onAssetDownloadCancelled
    //
    //-----------------------------------------------------------------
    @Override
    public void onAssetDownloadCancelled(String userInfo)
    {
    	Log.d(TAG, "onAssetDownloadCancelled CALLED: " + userInfo);
    	// Cancellation and failure both reach the activity through the same failure hook.
    	mBaseActivity.notifyStoreAMPSDownloadFailed();
    }
    
    //-----------------------------------------------------------------
    //  onAssetDownloadStarted
    //
    //-----------------------------------------------------------------
    @Override
    public void onAssetDownloadStarted(String userInfo)
    {
    	Log.d(TAG, "onAssetDownloadStarted CALLED: " + userInfo);
    }

    //-----------------------------------------------------------------
    //  onAssetDownloadFailed
    //
    //-----------------------------------------------------------------
    @Override
    public void onAssetDownloadFailed(String userInfo, Exception ex)
    {
    	Log.d(TAG, "onAssetDownloadFailed CALLED: " + userInfo + ", Error: " + ex.toString());
    	mBaseActivity.notifyStoreAMPSDownloadFailed();
    }
    
    //-----------------------------------------------------------------
    //  onAssetDownloadProgressUpdate
    //
    //-----------------------------------------------------------------
    @Override
    public void onAssetDownloadProgressUpdate(String userInfo, float percentDownloaded)
    {
    	Log.e("", "onAssetDownloadProgressUpdate CALLED: " + userInfo + ", percentDownloaded: " + percentDownloaded + " %");
    }
    
    /**
     * Last even whole percent that was logged; it starts at 0, so 0% is never logged.
     */
    int oldPercent = 0;
    //-----------------------------------------------------------------
    //  onAssetDownloadTotalProgressUpdate
    //
    //-----------------------------------------------------------------
    @Override
    public void onAssetDownloadTotalProgressUpdate(float percentDownloaded)
    {
    	// Logs only when the whole percent is even and new. With oldPercent 2, a value of 3.7
    	// truncates to 3 (odd, skipped), 4.2 gives 4 (logged, oldPercent becomes 4), and 4.9 gives
    	// 4 again (skipped).
    	if ((int) percentDownloaded != oldPercent && ((int) percentDownloaded%2==0))
    	{
    		Log.d(TAG, "onAssetDownloadTotalProgressUpdate CALLED:  percentDownloaded: " + percentDownloaded + " %");
    		oldPercent = (int) percentDownloaded;
    	}
    }
    
}
