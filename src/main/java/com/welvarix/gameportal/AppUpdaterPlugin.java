/*
 * Downloads an APK over HTTP into the app's cache directory on a background thread and hands it to
 * the system package installer, sending progress to JavaScript along the way. JS calls canInstall
 * to check the install-unknown-apps permission and then calls install. When the permission is
 * missing, install opens the settings page and resolves with needPermission, so the caller must
 * call install again after the user returns. Results and progress events are all posted through
 * the main-thread Handler ui. Failures after the url check resolve with ok false instead of
 * rejecting the call.
 */
package com.welvarix.gameportal;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 应用内下载并安装新版 APK 的 Capacitor 插件。
 */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {
    /**
     * Fixed name, so the old file is deleted and replaced on each download; a timestamped name is
     * used only when that delete fails.
     */
    private static final String APK_NAME = "quwan-update.apk";
    /**
     * Bound to the main looper. The download thread never completes the call or fires listeners
     * itself; it posts that work through this handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** 是否已获得「安装未知来源应用」权限（仅 Android 8+ 有意义）。 */
    @PluginMethod
    public void canInstall(PluginCall call) {
        JSObject r = new JSObject();
        r.put("allowed", canRequestInstall());
        call.resolve(r);
    }

    /** 下载 url 到私有缓存目录并调起安装。已有权限时一次就安装；否则先引导到系统授权页。 */
    @PluginMethod
    public void install(PluginCall call) {
        final String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("缺少参数 url");
            return;
        }
        // Without the permission nothing is downloaded. The needPermission result tells JS to call
        // install again once the user has granted it.
        if (!canRequestInstall()) {
            openUnknownSourcesSettings();
            JSObject r = new JSObject();
            r.put("needPermission", true);
            call.resolve(r);
            return;
        }

        // Network and disk work run on a new thread, so this method returns at once; the call is
        // completed later through resolve or fail.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File out = new File(getContext().getCacheDir(), APK_NAME);
                    // 旧文件删不掉时，改用带时间戳的新文件名
                    if (out.exists() && !out.delete()) {
                        out = new File(getContext().getCacheDir(), "quwan-update-" + System.currentTimeMillis() + ".apk");
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setInstanceFollowRedirects(true);
                    // 15 s to connect, and 30 s between reads rather than for the whole transfer,
                    // so a slow but steady download is not cut off.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*");
                    conn.connect();
                    int status = conn.getResponseCode();
                    // Only 200 counts as success; any other status, including 206, is reported
                    // through fail with its code.
                    if (status != HttpURLConnection.HTTP_OK) {
                        conn.disconnect();
                        fail(call, "下载失败 HTTP " + status);
                        return;
                    }
                    // This is -1 when the length is unknown or does not fit in an int; the percent
                    // events and the size check below are then skipped.
                    int total = conn.getContentLength();
                    BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                    FileOutputStream fos = new FileOutputStream(out);
                    byte[] buf = new byte[8192];
                    long written = 0;
                    int lastPct = -1;
                    try {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            fos.write(buf, 0, n);
                            written += n;
                            if (total > 0) {
                                // written is a long, so written * 100 cannot overflow. For
                                // example, 20,000 of 2,000,000 bytes gives 1. An event is sent
                                // only when this whole percent changes, so at most 101 events are
                                // sent.
                                int pct = (int) (written * 100 / total);
                                if (pct != lastPct) {
                                    lastPct = pct;
                                    notifyProgress(pct);
                                }
                            }
                        }
                        fos.flush();
                    } finally {
                        // Closing here releases the file and the connection even if a read or
                        // write throws; that exception then reaches the outer catch.
                        try { fos.close(); } catch (Exception ignore) {}
                        try { in.close(); } catch (Exception ignore) {}
                        conn.disconnect();
                    }
                    // 校验下载内容：为空或与 Content-Length 不符时不触发安装
                    if (written <= 0) {
                        fail(call, "下载内容为空");
                        return;
                    }
                    // A body shorter or longer than the announced length is deleted, so the
                    // installer never gets a truncated APK and the next attempt starts clean.
                    if (total > 0 && written != total) {
                        if (out.exists()) out.delete();
                        fail(call, "下载不完整（" + written + " / " + total + " 字节），请重试");
                        return;
                    }
                    // 推送 100% 后调起系统安装器（走本应用 FileProvider 内容 URI）
                    notifyProgress(100);
                    // This only opens the installer screen. The ok result below means the download
                    // finished and the activity started, not that the package was installed.
                    launchInstaller(out);
                    JSObject ok = new JSObject();
                    ok.put("ok", true);
                    ok.put("bytes", written);
                    ok.put("path", out.getAbsolutePath());
                    resolve(call, ok);
                } catch (Exception e) {
                    // Catches URL, I/O and FileProvider errors, for example a malformed url. When
                    // the exception has no message, toString is used instead.
                    fail(call, e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Every result passes through here, so call.resolve always runs on the main thread.
     */
    private void resolve(final PluginCall call, final JSObject data) {
        ui.post(new Runnable() {
            @Override public void run() { call.resolve(data); }
        });
    }

    /**
     * Failures resolve instead of reject, so JS must check ok. The missing-url case in install is
     * the only rejection.
     */
    private void fail(final PluginCall call, final String message) {
        JSObject err = new JSObject();
        err.put("ok", false);
        err.put("error", message);
        resolve(call, err);
    }

    /** 在主线程通过 "progress" 事件向 JS 推送下载进度。 */
    private void notifyProgress(final int pct) {
        // The handler runs its posts in order, so percent events reach JS in the same order they
        // were computed.
        ui.post(new Runnable() {
            @Override
            public void run() {
                JSObject data = new JSObject();
                data.put("percent", pct);
                notifyListeners("progress", data);
            }
        });
    }

    private boolean canRequestInstall() {
        // Below Android 8 there is no per-app check, so true is returned. On 8 and above, a
        // PackageManager exception counts as not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return getContext().getPackageManager().canRequestPackageInstalls();
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    private void openUnknownSourcesSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The package: URI opens the setting for this app only instead of the list of all
                // apps.
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
                // NEW_TASK is needed because the plugin context is not assumed to be an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Exception ignore) {}
        }
    }

    private void launchInstaller(File apk) {
        // The authority is the package name plus .fileprovider. getUriForFile throws if no such
        // provider covers the cache directory, and install's catch turns that into a fail result.
        Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI without this app exposing a raw
        // file path.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(intent);
    }
}
