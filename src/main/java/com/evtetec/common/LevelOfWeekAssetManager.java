/*
 * Keeps a second folder of downloadable assets on external storage in step with a server catalog.
 * initializeAMPS tells BaseActivity the folder once, builds a DMOAssetManager, restores the saved
 * catalog and requests the server list. assetManagerServerListDidFinishLoading then queues each
 * new, newer or unfinished asset. Each completed download is reported on its own and followed by a
 * call to initializeStoreDiscountAMPS, while any failure or cancellation sends a failure notice;
 * there are no retry or stop flags.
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

public class LevelOfWeekAssetManager implements DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol{

	private BaseActivity mBaseActivity;
	private DMOAssetManager dam;
	
	/**
	 * Read and written at docsDir plus this name.
	 */
	private String catalogFileName = "WolfieLOTWCatalog.plist";
	/**
	 * True until a saved catalog is restored or a server list pass saves the catalog; it is passed
	 * with the server catalog request.
	 */
	private boolean buildCatalog=true;
	
	/**
	 * Set once any asset is queued and never cleared, so requestAMPSDownloadAvailable keeps
	 * reporting true after that.
	 */
	private boolean hasAssetsToDownload=false;
	
	

	
	private String KWeslieAssetName = "weslie_asset";
	private String KWolfAssetName = "wolf_asset";
	
	
	public String docsDir="/";
	
	
 	
	private String appName = "wolfie_lotw";
	private String locale = "ge";
	private String quality = "HQ";
	private String appVersion = "1.0";
	private String device = "android";
	private String screenSize = "0480x0800";
	
	private String TAG ="WMW-LOW-AMPS";
	
	private String AMPS_TIMESTAMP_LAST_UPDATED = "AMPS_TIMESTAMP_LAST_UPDATED";
	
	private  boolean didFilePathSetup = false;

	public LevelOfWeekAssetManager(){
		
	}
	public LevelOfWeekAssetManager(BaseActivity pBaseActivity){
		mBaseActivity = pBaseActivity;
		// The folder ends in "/amps/low/"; the trailing slash is needed because the catalog path
		// is built by concatenation.
		docsDir = Environment.getExternalStorageDirectory()+"/Android/data/"+ mBaseActivity.getPackageName()+"/amps/low/";
		
	}

	public void requestAMPSDownloadAvailable(){
		mBaseActivity.notifyAMPSAvailability(hasAssetsToDownload);
	}
	//--------------------------------------------
	//Initialize AMPS
	//--------------------------------------------
	public void initializeAMPS() {
		
		//Check if setup
		if(!didFilePathSetup){
			mBaseActivity.notifyLoWAMPSInitFileSystem(docsDir);
			didFilePathSetup=true; 
		}
		

		try{
			
			
			dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion, device, screenSize);
			
			dam.setNetworkUseWifiOnly(false);
			dam.useStagingServer(false);
			dam.setMaxConcurrentDownloads(1);

			try {
	
				// An IOException means there is no usable saved catalog, so buildCatalog becomes
				// true for the request.
				dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir+catalogFileName);
	
				buildCatalog=false;
	
			} catch (IOException e) {
				e.printStackTrace();
				buildCatalog=true;
			}
			
			
			Log.i(getClass().getSimpleName(), "Network Reachable: "+dam.isNetworkReachable(mBaseActivity.getApplicationContext()));
			
			
			if(dam.isNetworkReachable(mBaseActivity.getApplicationContext())){
				
				dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, this);
				
				Log.d(TAG, "downloadAssetCatalogFromServerBuildAssetCatalog");
	 	
			}
			
		}catch(Exception ex){
			// Errors are only printed; BaseActivity gets no failure notice from this path.
			ex.printStackTrace();
		}
	}
	
	
	
	
	

	//--------------------------------------------
	//ASSET MANAGER DELEGATE METHODS
	//--------------------------------------------
    @Override
    public void assetManagerServerListDidFinishLoading() 
    { 
            Log.d(TAG, "Serverlist finished loading.");

            
            try {
            	 boolean shouldDownload = true;
            	 List<DMOAsset> serverCatalog = dam.getServerAssetCatalog();
	             Log.d(TAG, "sever catalog size: "+serverCatalog.size());
	             Log.d(TAG, "sever catalog size: "+serverCatalog.size());
	            
            
	             
	             // Example: a server asset that is present locally, downloaded and has no newer
	             // version is skipped; a missing one is added to the local catalog and queued.
	             // When nothing is queued, this pass sends no completion notice.
	             for(int i=0;i<serverCatalog.size();i++)
	             {
	            	 DMOAsset serverAsset = serverCatalog.get(i);
	            	
	            	 //process each asset for downloads
	                 try 
	                 { 
	                	 
	                     Log.d(TAG, "[server asset] assetNAme: "+serverAsset.getAssetName() +" fileName: "+serverAsset.getFileName()+" isArchive: "+serverAsset.isArchive());
	                 
	                     
	                     //check if local asset exists
	                     DMOAsset localAsset = dam.getCurrentLocalAssetCatalog().get(serverAsset.getAssetName());
	                     if (localAsset != null)
	                     {
	                         Log.i(TAG, "localAsset version: "+localAsset.getAssetVersion());
	                         Log.i(TAG, "serverAsset version: "+serverAsset.getAssetVersion());
	                         
	                         //check if server has newer version of asset
	                         if (dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName())){
	                        	 
	                        	 Log.d(TAG, "serverHasNewerVersionForAssetNamed");
	                        	 
	                         }
	                         
	                         //check if local asset has finished download last time around
	                         if(!localAsset.isDownloaded()){

	                        	 Log.d(TAG, "!isDownloaded");
	                        	 
	                         }
	                         
	                         Log.d(TAG, "localAsset: "+localAsset.getFileName() + " isDownloaded: "+localAsset.isDownloaded() );
	                         
	                         // Downloads when the server has a newer version or the previous
	                         // download did not finish.
	                         if (dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName()) || localAsset.isDownloaded() == false)
	                         {
	                             shouldDownload = true; 
	                         }
	                         else
	                         {
	                             //Old version of this zip is fine.
	                             shouldDownload = false;     

	                         }
	                     } else {	
	                         //this is a new asset, no version of this asset previously in local asset catalog
	                    	 //add this asset to the LocalAssetCatalog
	                    	 dam.getCurrentLocalAssetCatalog().put(serverAsset.getAssetName(), serverAsset);
	                        
	                    	 Log.d(TAG, "[No local asset found]  assetName: "+serverAsset.getAssetName() +" fileName: "+serverAsset.getFileName()+ " version: "+serverAsset.getAssetVersion() +" ADDED!!");
	                         
	                    	 
	                         shouldDownload = true;
	                     }
	                     
	                     
	                     if (shouldDownload)
	                     {
	                         hasAssetsToDownload = true;

	                         // Queued with this object as the downloader delegate, so the
	                         // callbacks below receive its outcome.
	                         dam.resumeDownloadingAssets(serverAsset, this);
	                         Log.d(TAG, "Kick off downloading: "+serverAsset.getAssetName());
	                        
	                         
	                     }
	                     
	                 } catch(Exception ex) {
	                	 // An exception for one asset is printed and the loop moves on.
	                	 ex.printStackTrace();
	                 }
	             }

	             // Persists the entries added in the loop; only if the save succeeds does
	             // buildCatalog become false.
	             dam.saveLocalAssetCatalogStateToFileAtPath(docsDir+catalogFileName);
	             
		         buildCatalog=false;

            } catch (IOException e) {
            	
            	Log.e(TAG, "Cannot save to: "+docsDir+catalogFileName);
            	 
            }
            

    }
    
    @Override
    public void assetManagerServerListDidFailWithError(Throwable th) {
		
    	
    	System.out.println("Serverlist finished failed.");
    	// Sent every time, since this class keeps no suspend state.
    	mBaseActivity.notifyLoWAMPSDownloadFailed();
    	

    }

    
	//--------------------------------------------
	//DOWNLOADER DELEGATE METHODS
	//--------------------------------------------

	@Override
	public void onAssetDownloadAllFinished() {

		Log.d(TAG, "onAssetDownloadAllFinished");
		
	}

	
	@Override
	public void onAssetDownloadComplete(String assetName) {

		// Saves the catalog, then hands docsDir and the asset name to BaseActivity, then calls
		// initializeStoreDiscountAMPS; with two queued assets, that call happens twice.
		Log.d(TAG, "onAssetDownloadComplete: "+assetName);
		
		try {
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir+catalogFileName);
		} catch (IOException e) {


			Log.d(TAG, "Cannot save to: "+docsDir+catalogFileName);
		}
		
		mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, assetName);
		
		
		mBaseActivity.initializeStoreDiscountAMPS();
	}

	
	@Override
	public void onAssetDownloadCancelled(String userInfo) {

		Log.d(TAG, "onAssetDownloadCancelled CALLED: "+userInfo);
		
		// A cancellation is reported the same way as a failure.
		mBaseActivity.notifyLoWAMPSDownloadFailed(); 
	}
	
	@Override
	public void onAssetDownloadStarted(String userInfo) {
		
		Log.d(TAG, "onAssetDownloadStarted CALLED: "+userInfo);
		
	}

	
	@Override
	public void onAssetDownloadFailed(String userInfo, Exception theError) {

		Log.d(TAG, "onAssetDownloadFailed CALLED: "+userInfo+", Error: "+theError.toString());
		
		mBaseActivity.notifyLoWAMPSDownloadFailed();
	}

	
	@Override
	public void onAssetDownloadProgressUpdate(String userInfo, float percentDownloaded) {

	}
	int oldPercent = 0;
	@Override
	public void onAssetDownloadTotalProgressUpdate(float percentDownloaded) {
		
		// Only logs, and only when the whole percent changes and is even: 41.9 gives 41 and is
		// skipped, while 42.0 is logged. Nothing reaches BaseActivity.
		if((int)percentDownloaded!=oldPercent && (int)percentDownloaded % 2 == 0){
			Log.d(TAG, "onAssetDownloadTotalProgressUpdate CALLED:  percentDownloaded: "+percentDownloaded+" %");
			oldPercent = (int)percentDownloaded;
		}
		
	}
	
	
}
