/*
 * Part of the working replacement for the AMPS content-delivery library (see DMOAssetManager):
 * what a manager tells about its downloads. Progress runs from 0 to 100.
 */
package com.dmo.ampslib;

public interface DMOAssetDownloaderDelegateProtocol {

    void onAssetDownloadStarted(String assetName);

    void onAssetDownloadProgressUpdate(String assetName, float percentDownloaded);

    void onAssetDownloadTotalProgressUpdate(float percentDownloaded);

    void onAssetDownloadComplete(String assetName);

    void onAssetDownloadFailed(String assetName, Exception error);

    void onAssetDownloadCancelled(String assetName);

    void onAssetDownloadAllFinished();
}
