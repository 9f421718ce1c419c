/*
 * Part of the working replacement for the AMPS content-delivery library (see DMOAssetManager):
 * one asset of a catalog, read from and written to JSON.
 */
package com.dmo.ampslib;

import org.json.JSONException;
import org.json.JSONObject;

public class DMOAsset {

    final String name;
    final String fileName;
    final boolean archive;
    int version;
    boolean downloaded;

    DMOAsset(JSONObject json) throws JSONException {
        name = json.getString("name");
        fileName = json.getString("file");
        version = json.getInt("version");
        archive = json.optBoolean("archive");
        downloaded = json.optBoolean("downloaded");
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("name", name).put("file", fileName).put("version", version)
                .put("archive", archive).put("downloaded", downloaded);
    }

    public String getAssetName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isArchive() {
        return archive;
    }

    public int getAssetVersion() {
        return version;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
