package com.welvarix.gameportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** 从启动器启动 MainActivity，像页面那样经 androidBridge 调用插件。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.PageShadow.class)
public class AppTest {
    /** 扮演 WebView 引擎：页面总是已载入完毕，并记下注入页面的每段脚本。 */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected int getProgress() { return 100; }

        @Implementation
        @Override
        protected void evaluateJavascript(String js, ValueCallback<String> callback) {
            scripts.add(js);
            super.evaluateJavascript(js, callback);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private int callbackId;

    @Before
    public void setUp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        PageShadow.scripts.clear();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private MainActivity start() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** 像页面那样经 androidBridge 调用插件，返回 window.Capacitor.fromNative 收到的应答。 */
    private JSONObject call(MainActivity a, String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString());
        String prefix = "window.Capacitor.fromNative(";
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String js : new ArrayList<>(PageShadow.scripts)) {
                if (!js.startsWith(prefix)) continue;
                JSONObject reply = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (id.equals(reply.getString("callbackId"))) return reply;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("插件没有应答");
    }

    /** 本地服务器对 bridge 本地 URL 根路径的应答正文。 */
    private static String served(Bridge bridge) {
        final Uri url = Uri.parse(bridge.getLocalUrl() + "/");
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(AppTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, m, args) -> m.getName().equals("getUrl") ? url : new HashMap<String, String>());
        return new Scanner(bridge.getLocalServer().shouldInterceptRequest(request).getData(), "UTF-8").useDelimiter("\\A").next();
    }

    /** 在 127.0.0.1 上起一个 HTTP 服务器，对任何路径回 status 与 body。 */
    private String serve(int status, byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
    }

    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    private String savedPath() {
        return context.getSharedPreferences("CapWebViewSettings", Activity.MODE_PRIVATE).getString("serverBasePath", "");
    }

    @Test
    public void startRegistersPluginsAndLoadsOfflineLobby() {
        Bridge bridge = start().getBridge();
        String loaded = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        for (String name : new String[] {"AppUpdater", "AppContent", "Share"}) {
            System.out.println("插件 " + name + "：" + bridge.getPlugin(name).getInstance().getClass().getName());
        }
        System.out.println("WebView 载入 " + loaded + "（本地 URL " + bridge.getLocalUrl() + "）");
        assertTrue(loaded.startsWith(bridge.getLocalUrl()));
        assertTrue(served(bridge).contains("离线大厅"));
    }

    @Test
    public void appContentInstallSwitchesToDownloadedContent() throws Exception {
        String url = serve(200, zip("index.html", "<p>新内容</p>"));
        MainActivity a = start();
        JSONObject data = call(a, "AppContent", "install", new JSONObject().put("url", url)).getJSONObject("data");
        assertTrue(data.getBoolean("ok"));
        assertEquals(data.getString("path"), savedPath());
        assertTrue(served(a.getBridge()).contains("新内容"));
        assertTrue(served(start().getBridge()).contains("新内容"));
    }

    @Test
    public void appContentInstallRejectsPackageWithoutIndex() throws Exception {
        String url = serve(200, zip("main.js", "//"));
        JSONObject data = call(start(), "AppContent", "install", new JSONObject().put("url", url)).getJSONObject("data");
        assertFalse(data.getBoolean("ok"));
        assertTrue(data.getString("error").contains("index.html"));
        assertEquals("", savedPath());
        assertEquals(0, context.getFilesDir().list((dir, name) -> name.startsWith("web-")).length);
    }
}
