/*
 * Downloads a zip content package for the web view on a background thread and unpacks it into a
 * fresh directory under the app's files directory. If the package has index.html at its root, the
 * path is saved as the server base path and the bridge switches to it; otherwise the directory is
 * deleted. Every outcome after the url check reaches the page on the main thread through the ui
 * handler: success via switchTo, failure via fail. Both resolve the call, so the page reads ok
 * true or false instead of catching a rejection.
 */
package com.welvarix.gameportal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.plugin.WebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 应用内下载并切换网页内容包（zip）的 Capacitor 插件。
 */
@CapacitorPlugin(name = "AppContent")
public class AppContentPlugin extends Plugin {
    /**
     * Bound to the main looper so that preference writes, bridge changes and call resolution run
     * on the UI thread, even though install works on its own thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** 下载 url 的 zip 解压到 files 下的新目录；含 index.html 时持久化为 serverBasePath 并切换过去。 */
    @PluginMethod
    public void install(PluginCall call) {
        final String url = call.getString("url");
        // Only a missing or empty url rejects the call outright; every later failure resolves with
        // ok false.
        if (url == null || url.isEmpty()) {
            call.reject("缺少参数 url");
            return;
        }

        // A new thread per call keeps network and disk work off the main thread; parallel installs
        // do not share any state because each gets its own directory.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setInstanceFollowRedirects(true);
                    // The connect timeout is 15 s; the read timeout of 30 s applies to each
                    // blocking read, not to the whole download.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.connect();
                    int status = conn.getResponseCode();
                    // Only 200 is accepted, so a 404 resolves with the error text ending in "HTTP
                    // 404".
                    if (status != HttpURLConnection.HTTP_OK) {
                        conn.disconnect();
                        fail(call, "下载失败 HTTP " + status);
                        return;
                    }
                    // The millisecond timestamp gives each install its own directory, so a new
                    // package never overwrites the one being served; this class does not remove
                    // earlier directories.
                    File dir = new File(getContext().getFilesDir(), "web-" + System.currentTimeMillis());
                    // Disconnecting in finally frees the connection even when unzip throws; the
                    // exception then reaches the outer catch.
                    try {
                        unzip(conn.getInputStream(), dir);
                    } finally {
                        conn.disconnect();
                    }
                    // 内容包根目录必须有 index.html，否则丢弃
                    if (!new File(dir, "index.html").isFile()) {
                        // Deleting the extracted files means a rejected package leaves no web-
                        // directory behind.
                        delete(dir);
                        fail(call, "内容包缺少 index.html");
                        return;
                    }
                    switchTo(call, dir.getAbsolutePath());
                } catch (Exception e) {
                    // Some exceptions carry no message, so toString supplies at least the
                    // exception class name.
                    fail(call, e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }
        }).start();
    }

    /**
     * The target directory is never created up front; it appears only through mkdirs for the first
     * entry, so an empty archive leaves no directory and fails the index.html check.
     */
    private void unzip(InputStream body, File dir) throws IOException {
        byte[] buf = new byte[8192];
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(body))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                File f = new File(dir, e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // Creates missing parents for entries that have no directory entry of their own;
                // for a root entry such as "index.html" this creates dir itself.
                f.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    int n;
                    while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                }
            }
        }
    }

    /**
     * Deletes depth-first, because a directory can only be removed once it is empty; listFiles
     * returns null for plain files and missing paths, and the result of delete is ignored.
     */
    private void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        f.delete();
    }

    /** 在主线程持久化新目录（重启后 Bridge 仍从它加载）并让 Bridge 切换过去，页面随之重新载入。 */
    private void switchTo(final PluginCall call, final String path) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                // apply writes to disk asynchronously, but the new value is visible to readers of
                // the same preferences immediately.
                getContext().getSharedPreferences(WebView.WEBVIEW_PREFS_NAME, Activity.MODE_PRIVATE)
                        .edit().putString(WebView.CAP_SERVER_PATH, path).apply();
                getBridge().setServerBasePath(path);
                JSObject ok = new JSObject();
                ok.put("ok", true);
                ok.put("path", path);
                call.resolve(ok);
            }
        });
    }

    /**
     * The error object is built on the calling thread, and only the resolve is posted to the main
     * thread.
     */
    private void fail(final PluginCall call, final String message) {
        final JSObject err = new JSObject();
        err.put("ok", false);
        err.put("error", message);
        ui.post(new Runnable() {
            @Override public void run() { call.resolve(err); }
        });
    }
}
