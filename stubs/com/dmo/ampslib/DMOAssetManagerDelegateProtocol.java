/*
 * Part of the working replacement for the AMPS content-delivery library (see DMOAssetManager):
 * what a manager tells about the server catalog.
 */
package com.dmo.ampslib;

public interface DMOAssetManagerDelegateProtocol {

    void assetManagerServerListDidFinishLoading();

    void assetManagerServerListDidFailWithError(Throwable throwable);
}
