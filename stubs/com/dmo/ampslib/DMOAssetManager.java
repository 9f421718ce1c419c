/*
 * Working replacement for the AMPS content-delivery library and its server, which can't be had
 * here. The server is any static file server, named by the system property amps.server.url (a
 * base URL; there is no default): <base>/<appName>/catalog.json lists the assets as a JSON array
 * of {"name", "file", "version", "archive"}, and <base>/<appName>/<file> is each asset, an archive
 * being a zip that is unpacked into the manager's folder.
 * There is no staging server: useStagingServer has no effect. The build flag of
 * downloadAssetCatalogFromServerBuildAssetCatalog needs no work either, as a manager starts with
 * an empty local catalog.
 * A manager's callbacks come one at a time, never two at once.
 */
package com.dmo.ampslib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class DMOAssetManager {

    public static final String SERVER_PROPERTY = "amps.server.url";

    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "amps");
            thread.setDaemon(true);
            return thread;
        }
    };

    private final String docsDir;
    private final String appName;
    private final Map<String, DMOAsset> localCatalog = new HashMap<String, DMOAsset>();
    private List<DMOAsset> serverCatalog = new ArrayList<DMOAsset>();
    private boolean wifiOnly = false;
    private int maxConcurrentDownloads = 1;
    private ExecutorService downloads;
    /** Held around every callback. */
    private final Object callbacks = new Object();
    /** Progress of each asset queued since the queue was last empty. */
    private final Map<String, Float> progress = new LinkedHashMap<String, Float>();
    private int queued = 0;
    private volatile boolean stopped = false;

    public DMOAssetManager(String docsDir, String appName, String locale, String quality, String appVersion, String device, String screenSize) {
        this.docsDir = docsDir;
        this.appName = appName;
    }

    public void setNetworkUseWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public void useStagingServer(boolean staging) {
    }

    public void setMaxConcurrentDownloads(int max) {
        maxConcurrentDownloads = max;
    }

    public boolean isNetworkReachable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && (!wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public void restoreLocalAssetCatalogStateFromFileAtPath(String path) throws IOException {
        List<DMOAsset> assets = parse(Files.readAllBytes(new File(path).toPath()));
        localCatalog.clear();
        for (DMOAsset asset : assets) {
            localCatalog.put(asset.getAssetName(), asset);
        }
    }

    public void saveLocalAssetCatalogStateToFileAtPath(String path) throws IOException {
        JSONArray list = new JSONArray();
        try {
            for (DMOAsset asset : localCatalog.values()) {
                list.put(asset.toJson());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
    }

    public Map<String, DMOAsset> getCurrentLocalAssetCatalog() {
        return localCatalog;
    }

    public List<DMOAsset> getServerAssetCatalog() {
        return serverCatalog;
    }

    public boolean serverHasNewerVersionForAssetNamed(String name) {
        DMOAsset local = localCatalog.get(name);
        for (DMOAsset server : serverCatalog) {
            if (server.getAssetName().equals(name)) {
                return local == null || server.getAssetVersion() > local.getAssetVersion();
            }
        }
        return false;
    }

    public void markDownloadStatusOfAssetNamed(String name, boolean downloaded) {
        DMOAsset asset = localCatalog.get(name);
        if (asset != null) {
            asset.downloaded = downloaded;
        }
    }

    public void downloadAssetCatalogFromServerBuildAssetCatalog(boolean build, final DMOAssetManagerDelegateProtocol delegate) {
        DAEMON.newThread(new Runnable() {
            @Override
            public void run() {
                List<DMOAsset> assets = null;
                Throwable failure = null;
                try {
                    assets = parse(read(open("catalog.json")));
                } catch (Exception e) {
                    failure = e;
                }
                synchronized (callbacks) {
                    if (failure != null) {
                        delegate.assetManagerServerListDidFailWithError(failure);
                    } else {
                        serverCatalog = assets;
                        delegate.assetManagerServerListDidFinishLoading();
                    }
                }
            }
        }).start();
    }

    public void resumeDownloadingAssets(final DMOAsset asset, final DMOAssetDownloaderDelegateProtocol delegate) {
        synchronized (callbacks) {
            if (downloads == null) {
                downloads = Executors.newFixedThreadPool(maxConcurrentDownloads, DAEMON);
            }
            queued++;
            progress.put(asset.getAssetName(), 0f);
        }
        downloads.execute(new Runnable() {
            @Override
            public void run() {
                download(asset, delegate);
            }
        });
    }

    /** Queued downloads and the running ones end with onAssetDownloadCancelled. */
    public void stopAllDownloads() {
        stopped = true;
    }

    private void download(DMOAsset asset, DMOAssetDownloaderDelegateProtocol delegate) {
        String name = asset.getAssetName();
        synchronized (callbacks) {
            if (stopped) {
                delegate.onAssetDownloadCancelled(name);
                dequeue(delegate);
                return;
            }
            delegate.onAssetDownloadStarted(name);
        }
        try {
            // Written beside its place and moved there whole, as another pass may be reading it.
            File file = new File(docsDir, asset.getFileName() + ".part");
            file.getParentFile().mkdirs();
            HttpURLConnection connection = open(asset.getFileName());
            long length = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (stopped) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (length > 0) {
                        progress(name, 100f * done / length, delegate);
                    }
                }
            }
            if (!stopped) {
                if (asset.isArchive()) {
                    unzip(file);
                } else {
                    Files.move(file.toPath(), new File(docsDir, asset.getFileName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            file.delete();
            synchronized (callbacks) {
                if (stopped) {
                    delegate.onAssetDownloadCancelled(name);
                } else {
                    DMOAsset local = localCatalog.get(name);
                    if (local == null) {
                        localCatalog.put(name, local = asset);
                    }
                    local.version = asset.getAssetVersion();
                    local.downloaded = true;
                    progress(name, 100f, delegate);
                    delegate.onAssetDownloadComplete(name);
                }
                dequeue(delegate);
            }
        } catch (Exception e) {
            synchronized (callbacks) {
                delegate.onAssetDownloadFailed(name, e);
                dequeue(delegate);
            }
        }
    }

    private void progress(String name, float percent, DMOAssetDownloaderDelegateProtocol delegate) {
        synchronized (callbacks) {
            progress.put(name, percent);
            float total = 0;
            for (float each : progress.values()) {
                total += each;
            }
            delegate.onAssetDownloadProgressUpdate(name, percent);
            delegate.onAssetDownloadTotalProgressUpdate(total / progress.size());
        }
    }

    private void dequeue(DMOAssetDownloaderDelegateProtocol delegate) {
        if (--queued == 0) {
            progress.clear();
            delegate.onAssetDownloadAllFinished();
        }
    }

    private void unzip(File file) throws IOException {
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; entries++) {
                File out = new File(docsDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream stream = new FileOutputStream(out)) {
                    zip.transferTo(stream);
                }
            }
        }
        if (entries == 0) {
            throw new IOException("not a zip archive: " + file);
        }
    }

    private HttpURLConnection open(String fileName) throws IOException {
        String base = System.getProperty(SERVER_PROPERTY, "");
        if (base.isEmpty()) {
            throw new IOException("no asset server: set " + SERVER_PROPERTY);
        }
        URL url = new URL(base.replaceAll("/+$", "") + "/" + appName + "/" + fileName);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + ": HTTP " + connection.getResponseCode());
        }
        return connection;
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static List<DMOAsset> parse(byte[] json) throws IOException {
        List<DMOAsset> assets = new ArrayList<DMOAsset>();
        try {
            JSONArray list = new JSONArray(new String(json, StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                assets.add(new DMOAsset(list.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return assets;
    }

}
