/*
 * Keeps a folder of downloadable assets on external storage in step with a server catalog, and
 * reports availability, progress, completion and failure to BaseActivity. initializeAMPS builds a
 * DMOAssetManager, restores the saved local catalog and asks for the server list. The manager then
 * calls assetManagerServerListDidFinishLoading, which queues each new, newer or unfinished asset,
 * and the downloader callbacks below count completions and pass on progress. The flags
 * ampsOnProcessing, ampsErrorFound and ampsShouldStop are shared by all these paths: they block
 * overlapping passes, mark a pass to retry on resume, and hold back notices after onSuspendAMPS.
 */
package com.evtetec.common;

import android.os.Environment;
import android.util.Log;

import com.dmo.ampslib.DMOAsset;
import com.dmo.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.dmo.ampslib.DMOAssetManager;
import com.dmo.ampslib.DMOAssetManagerDelegateProtocol;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class DoofAssetAMPSManager implements DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol{

	/**
	 * Receives every notice from this class; only the one-argument constructor sets it.
	 */
	private BaseActivity mBaseActivity;
	/**
	 * Replaced by a fresh manager on each pass of initializeAMPS, so the callbacks always work on
	 * the most recent one.
	 */
	private DMOAssetManager dam;
	
	/**
	 * The saved local catalog is always read and written at docsDir plus this name, so docsDir has
	 * to end with a slash.
	 */
	private String catalogFileName = "localAmpsCatalog.catalog";
	/**
	 * True until a saved catalog is restored or a server list pass saves the catalog; its value is
	 * passed with each server catalog request.
	 */
	private boolean buildCatalog=true;
	
	/**
	 * Set once any asset is queued and never cleared, so requestAMPSDownloadAvailable keeps
	 * reporting true for the life of this instance.
	 */
	private boolean hasAssetsToDownload=false;
	
	
	private boolean ampsErrorFound=false;
	private boolean ampsOnProcessing=false;
	/**
	 * Set only by onSuspendAMPS and cleared when a new pass starts; while it is set, a server list
	 * that arrives is ignored and completion and failure notices are held back.
	 */
	private boolean ampsShouldStop=false;
	/**
	 * Downloads queued by the latest server list pass and not yet completed: reset to zero when a
	 * list arrives, raised per queued asset, lowered per completion, and the finish notice is sent
	 * when it returns to zero.
	 */
	private int totalNumberOfDownloads;

	public String docsDir="/";
	
	
 	
	private String appName = "wheresmyperry-doofiap";
	private String locale = "ge";
	private String quality = "HQ";
	private String appVersion = "1.0";
	private String device = "android";
	private String screenSize = "0480x0800";
	
	private String TAG ="WMP-DOOF-AMPS";
	
	private String AMPS_TIMESTAMP_LAST_UPDATED = "AMPS_TIMESTAMP_LAST_UPDATED";
	
	private  boolean didFilePathSetup = false;

	public DoofAssetAMPSManager(){
		
	}
	/**
	 * docsDir is the external storage path, then "/Android/data/", the package name and
	 * "/amps/doof/"; the trailing slash matters because file paths are joined by plain
	 * concatenation. The no-argument constructor leaves mBaseActivity null and docsDir at "/".
	 */
	public DoofAssetAMPSManager(BaseActivity pBaseActivity){
		mBaseActivity = pBaseActivity;
		docsDir = Environment.getExternalStorageDirectory()+"/Android/data/"+ mBaseActivity.getPackageName()+"/amps/doof/";
		
	}
	
	

	/**
	 * Reports the flag as it stands, so before any server list has arrived the answer is false.
	 */
	public void requestAMPSDownloadAvailable(){
		mBaseActivity.notifyAMPSAvailability(hasAssetsToDownload);
	}
	/**
	 * Retries only when the previous initializeAMPS threw, found no network or its server list
	 * failed; otherwise resuming does nothing.
	 */
	public void onResumeAMPS() {
		if(ampsErrorFound){
			Log.i("WMP", "initializeAMPS DOOF CALLED");
			initializeAMPS();
		}
	}
	/**
	 * Clearing ampsOnProcessing lets the next initializeAMPS start a new pass; ampsErrorFound is
	 * left as it is, so a resume after a suspend with no error does not restart anything.
	 */
	public void onSuspendAMPS() {
		ampsOnProcessing = false;
		if(dam!=null)
			dam.stopAllDownloads();
		ampsShouldStop=true;
	}
	/**
	 * Marks every local catalog entry as not downloaded and saves it. It runs after each single
	 * completion, so if the run stops before the last one, the next server list pass finds those
	 * entries unfinished and queues them again. Errors are only printed.
	 */
	private void resetLocalAsset(){
		
		try{
			Collection<DMOAsset> listOfAssets =  dam.getCurrentLocalAssetCatalog().values();
			for(DMOAsset asset : listOfAssets){
				dam.markDownloadStatusOfAssetNamed(asset.getAssetName(), false);
			}
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir+catalogFileName);
			Log.i("WMP", "resetLocalAsset DONE!");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	/**
	 * The counterpart of resetLocalAsset, run once the completion count reaches zero: every entry
	 * is marked downloaded and saved, so the next pass skips assets that have no newer server
	 * version.
	 */
	private void setAllLocalAssetsAsDownloaded(){
		
		try{
			Collection<DMOAsset> listOfAssets =  dam.getCurrentLocalAssetCatalog().values();
			for(DMOAsset asset : listOfAssets){
				dam.markDownloadStatusOfAssetNamed(asset.getAssetName(), true);
			}
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir+catalogFileName);
			Log.i("WMP", "setAllLocalAssetsAsDownloaded DONE!");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	

	//--------------------------------------------
	//Initialize AMPS
	//--------------------------------------------
	public void initializeAMPS() {
		
		try{
			
			Log.i("WMP", "ampsOnProcessing: "+ampsOnProcessing);
			Log.i("WMP", "ampsErrorFound: "+ampsErrorFound);
			
			// The flag blocks a second pass while one is running. Clearing it happens on server
			// list success or failure, on suspend, without a network, or when this method throws.
			if(!ampsOnProcessing){
				
				ampsOnProcessing=true;
				ampsErrorFound = false;
				ampsShouldStop = false;
				
				// A new manager for each pass, built from the fixed fields above and set for
				// production, any network and one download at a time.
				dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion, device, screenSize);
				
				dam.setNetworkUseWifiOnly(false);
				dam.useStagingServer(false);
				dam.setMaxConcurrentDownloads(1);

				try {
		
					// An IOException here means there is no usable saved catalog, so buildCatalog
					// becomes true for the server request; any other exception reaches the outer
					// catch and sets ampsErrorFound.
					dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir+catalogFileName);
		
					buildCatalog=false;
		
				} catch (IOException e) {
					e.printStackTrace();
					buildCatalog=true;
				}
				
				Log.i(getClass().getSimpleName(), "Network Reachable: "+dam.isNetworkReachable(mBaseActivity.getApplicationContext()));
				
				
				// Without a network the catalog request is skipped, and the next resume retries.
				if(dam.isNetworkReachable(mBaseActivity.getApplicationContext())){
					
					// The answer comes later through assetManagerServerListDidFinishLoading or
					// assetManagerServerListDidFailWithError, and both clear ampsOnProcessing.
					dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, this);
					
				}else{
					ampsErrorFound = true;
					ampsOnProcessing = false;
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			ampsErrorFound = true;
			ampsOnProcessing = false;
		}
	}
	
	
	
	
	

	//--------------------------------------------
	//ASSET MANAGER DELEGATE METHODS
	//--------------------------------------------
    @Override
    public void assetManagerServerListDidFinishLoading() 
    { 
            Log.i("", "Serverlist finished loading.");
            
            // Because ampsOnProcessing is cleared here, a new initializeAMPS may start while
            // downloads from this pass are still running.
            totalNumberOfDownloads = 0;
            ampsOnProcessing = false;
            
            
            // After a suspend nothing is queued and the catalog is not saved.
            if(!ampsShouldStop){
            
	            try {
	            	 boolean shouldDownload = true;
	            	 List<DMOAsset> serverCatalog = dam.getServerAssetCatalog();
		             Log.d("", "sever catalog size: "+serverCatalog.size());
		             Log.d(TAG, "sever catalog size: "+serverCatalog.size());
		            
	            
		             
		             // Example: three server assets, each present locally, downloaded and with no
		             // newer version, queue nothing, and at i=2 with the count still at 0 the
		             // completion branch below reports the finish. If any asset was queued, the
		             // count is above zero and the finish comes from onAssetDownloadComplete. An
		             // empty server catalog runs no iteration at all.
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
		                         
		                         Log.i(TAG, "localAsset: "+localAsset.getFileName() + " isDownloaded: "+localAsset.isDownloaded() );
		                         
		                         // Downloads when the server has a newer version or the last
		                         // download did not finish, for example an entry left not
		                         // downloaded by resetLocalAsset.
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

		                    	 
		                    	 totalNumberOfDownloads++;
		                    	 
		                         //Download
		                         dam.resumeDownloadingAssets(serverAsset, this);
		                         Log.d(TAG, "Kick off downloading: "+serverAsset.getAssetName());
		                        
		                         
		                     } else {
		                    	 
		                     	 
		                    	 //Check if loaded
		                    	 if(localAsset!=null){
		                    		 
		                    		 if(i==serverCatalog.size()-1 && totalNumberOfDownloads==0){

		          						// This runs only when the last server asset needs no
		          						// download and nothing was queued. It is the path that
		          						// reports completion then, and it loads any leftover
		          						// archive_desc.xml first.
		          						File fSrc = new File(docsDir,"archive_desc.xml");
		          						File fDest = new File(docsDir,"archive_desc-"+localAsset.getAssetName()+".xml");
		          						try {
		          							// The rename and the notice happen only when a
		          							// leftover archive_desc.xml exists; the finally block
		          							// deletes the renamed copy after
		          							// notifyLoadArchiveDescription returns.
		          							if(fSrc.exists()){
		          								fSrc.renameTo(fDest);
		          							
		          								mBaseActivity.notifyLoadArchiveDescription(docsDir+"Content", fDest.getAbsolutePath());
		          							
		          							}
		          						} catch (Exception ex) {
		          							ex.printStackTrace();
		          						}finally{
		          							fDest.delete();
		          						}
		                    			 
		    		             		//Notify BaseActivity
		    		             		//Check if still active
		    		             		if(!ampsShouldStop)
		    		             		mBaseActivity.notifyAMPSDoofDownloadFinished();
		                    			 
		                    		 }
		                    	 }
		                     }
		                 } catch(Exception ex) {
		                	 // An exception for one asset is printed and the loop goes on with the
		                	 // next one.
		                	 ex.printStackTrace();
		                 }
		             }

		             // Persists the entries added in the loop; only if the save succeeds does
		             // buildCatalog become false for the next request.
		             dam.saveLocalAssetCatalogStateToFileAtPath(docsDir+catalogFileName);
		             
			         buildCatalog=false;

	            } catch (IOException e) {
	            	
	            	 Log.e("", "Cannot save to: "+docsDir+catalogFileName);
	            	 
	            }
            }
    }
    
    @Override
    public void assetManagerServerListDidFailWithError(Throwable th) {
		
    	
    	System.out.println("Serverlist finished failed.");
    	// onResumeAMPS retries after this failure.
    	ampsErrorFound = true;
    	ampsOnProcessing = false;
    	if(!ampsShouldStop)
    		mBaseActivity.notifyAMPSDoofDownloadFailed();

    }

    
	//--------------------------------------------
	//DOWNLOADER DELEGATE METHODS
	//--------------------------------------------

	@Override
	public void onAssetDownloadAllFinished() {

		Log.d("", "onAssetDownloadAllFinished CALLED");
		
	}

	
	@Override
	public void onAssetDownloadComplete(String assetName) {

		Log.d("", "onAssetDownloadComplete CALLED: "+assetName);
		try {
			// Saved here, then saved again by resetLocalAsset after it marks every entry as not
			// downloaded.
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir+catalogFileName);
		} catch (IOException e) {


			Log.e("", "Cannot save to: "+docsDir+catalogFileName);
		}
		
		
		resetLocalAsset();
		
		
		// The same archive_desc.xml handoff as in the server list path, named after the finished
		// asset; the renamed copy is removed once the notice returns.
		File fSrc = new File(docsDir,"archive_desc.xml");
		File fDest = new File(docsDir,"archive_desc-"+assetName+".xml");
		Log.i(TAG, "fSrc: "+fSrc.getAbsolutePath());
		Log.i(TAG, "fDest: "+fDest.getAbsolutePath());
		
		try {
			if(fSrc.exists()){
				fSrc.renameTo(fDest);
			
				mBaseActivity.notifyLoadArchiveDescription(docsDir+"Content", fDest.getAbsolutePath());
			
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			fDest.delete();
		}
		
		
		// Example: with three queued, the third completion brings the count from 1 to 0, and
		// unless suspended the class sends progress 1.0, marks all entries downloaded and saves
		// them, then sends the finish notice.
		totalNumberOfDownloads--;
		
		if(totalNumberOfDownloads==0){
			
			//Check if still active
			if(!ampsShouldStop){
				
				//Notify BaseActivity
				mBaseActivity.notifyAMPSDoofDownloadProgress(1.0f);
				
				//Mark all as downloaded
				setAllLocalAssetsAsDownloaded();

				mBaseActivity.notifyAMPSDoofDownloadFinished();
				
			}
		}
		
		
	}

	
	@Override
	public void onAssetDownloadCancelled(String userInfo) {

		Log.d("", "onAssetDownloadCancelled CALLED: "+userInfo);
		
	}
	
	@Override
	public void onAssetDownloadStarted(String userInfo) {
		
		Log.d("", "onAssetDownloadStarted CALLED: "+userInfo);
		
	}

	
	@Override
	public void onAssetDownloadFailed(String userInfo, Exception theError) {

		// Sends the failure notice unless suspended; ampsErrorFound is not set here, so
		// onResumeAMPS does not retry after one failed download.
		Log.d("", "onAssetDownloadFailed CALLED: "+userInfo+", Error: "+theError.toString());
		
		//Check if still active
		if(!ampsShouldStop)
			mBaseActivity.notifyAMPSDoofDownloadFailed();
	}

	
	@Override
	public void onAssetDownloadProgressUpdate(String userInfo, float percentDownloaded) {
		
		
	}
	/**
	 * The last whole percent passed on to BaseActivity.
	 */
	int oldPercent = 0;
	@Override
	public void onAssetDownloadTotalProgressUpdate(float percentDownloaded) {
		
		// Only a whole percent that differs from the last one, is even and is below 98 is sent, as
		// a fraction: 37.6 gives 37 and is skipped, 38.2 is sent as 0.382, and 98.4 gives 98 and
		// is skipped. The final 1.0 comes from onAssetDownloadComplete.
		if((int)percentDownloaded!=oldPercent && (int)percentDownloaded % 2 == 0 && (int)percentDownloaded<98){
			Log.d("", "onAssetDownloadTotalProgressUpdate CALLED:  percentDownloaded: "+percentDownloaded+" %");
			oldPercent = (int)percentDownloaded;
			mBaseActivity.notifyAMPSDoofDownloadProgress(percentDownloaded/100);
		}
		
	}

	
	
	
	
	
}
