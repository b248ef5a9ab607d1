/*
 * Robolectric tests that launch MainActivity and drive its plugins the way the page does. A
 * message is posted to the "androidBridge" JavaScript interface, and the reply is found among the
 * scripts the shadow WebView records. Local HTTP servers supply zip and APK downloads. served
 * reads pages straight from the bridge's local server, and savedPath reads the persisted server
 * path, so each test checks what the page would see and what survives a restart.
 */
package com.welvarix.gameportal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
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
        /**
         * Static, so it is shared by every WebView in the process; setUp clears it before each
         * test.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected int getProgress() { return 100; }

        @Implementation
        @Override
        protected void evaluateJavascript(String js, ValueCallback<String> callback) {
            // The script is recorded before delegating, so the shadow's own behaviour for
            // evaluateJavascript still runs.
            scripts.add(js);
            super.evaluateJavascript(js, callback);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Incremented for every posted message, so callback ids stay unique within a test; JUnit
     * creates a new instance per test, so it restarts at 1.
     */
    private int callbackId;

    @Before
    public void setUp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        // Registers a current WebView package with a version name, so startup code that queries
        // the WebView package gets a value.
        ShadowWebView.setCurrentWebViewPackage(webView);
        PageShadow.scripts.clear();
    }

    @After
    public void tearDown() {
        // server is set only by serve; stop(0) closes it without waiting for exchanges in
        // progress.
        if (server != null) server.stop(0);
    }

    private MainActivity start() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup drives the activity through create, start and resume, so the bridge and its
        // WebView exist when this returns.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** 像页面那样经 androidBridge 调用插件，返回 callbackId。 */
    private String post(MainActivity a, String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        // Obtains the object the bridge registered as the "androidBridge" JavaScript interface, as
        // the page would call it.
        MessageHandler handler = (MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString());
        return id;
    }

    /** 等 window.Capacitor.fromNative 送回给 callbackId 的第一条消息。 */
    private JSONObject reply(String id) throws Exception {
        // Injected replies have the form window.Capacitor.fromNative({...}); stripping the prefix
        // and the final ")" leaves the JSON message.
        String prefix = "window.Capacitor.fromNative(";
        for (int i = 0; i < 1000; i++) {
            // Idling the main looper runs work posted from plugin threads, such as ui.post in
            // AppContentPlugin, so their replies get injected.
            shadowOf(Looper.getMainLooper()).idle();
            // Iterating over a copy means scripts added during the loop do not disturb it.
            for (String js : new ArrayList<>(PageShadow.scripts)) {
                if (!js.startsWith(prefix)) continue;
                JSONObject message = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                // The first matching message is returned; for a listener id that is the first
                // event sent to it.
                if (id.equals(message.getString("callbackId"))) return message;
            }
            // Up to 1000 rounds with a 10 ms sleep each allow background downloads roughly ten
            // seconds to finish.
            Thread.sleep(10);
        }
        throw new AssertionError("插件没有应答");
    }

    private JSONObject call(MainActivity a, String plugin, String method, JSONObject options) throws Exception {
        return reply(post(a, plugin, method, options));
    }

    /** 本地服务器对 bridge 本地 URL 根路径的应答正文。 */
    private static String served(Bridge bridge) {
        final Uri url = Uri.parse(bridge.getLocalUrl() + "/");
        // The proxy answers getUrl with the root URL and every other method with an empty map,
        // which suits getRequestHeaders.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(AppTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, m, args) -> m.getName().equals("getUrl") ? url : new HashMap<String, String>());
        // The "\A" delimiter makes Scanner return the entire response body as one token.
        return new Scanner(bridge.getLocalServer().shouldInterceptRequest(request).getData(), "UTF-8").useDelimiter("\\A").next();
    }

    /** 在 127.0.0.1 上起一个 HTTP 服务器：/ok 回 200 与 body，其余回 404；返回其根 URL。 */
    private String serve(byte[] body) throws Exception {
        // Port 0 asks the system for a free port, and the server listens on loopback only.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The same body is sent with both statuses; callers use the "/ok" and "/gone" paths to
            // pick success or a 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The root URL ends in "/" so callers can append "ok" or "gone".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Builds a zip holding exactly one entry at the archive root.
     */
    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    private String savedPath() {
        // Returns an empty string when no server path has been saved, which the tests read as
        // "nothing persisted".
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
        // The starting page must come from the bridge's local URL, and its root must serve the
        // bundled offline lobby.
        assertTrue(loaded.startsWith(bridge.getLocalUrl()));
        assertTrue(served(bridge).contains("离线大厅"));
    }

    @Test
    public void appContentInstallSwitchesToDownloadedContent() throws Exception {
        String url = serve(zip("index.html", "<p>新内容</p>")) + "ok";
        MainActivity a = start();
        JSONObject data = call(a, "AppContent", "install", new JSONObject().put("url", url)).getJSONObject("data");
        assertTrue(data.getBoolean("ok"));
        // The returned path must match the saved one, so the page is told exactly what will be
        // loaded.
        assertEquals(data.getString("path"), savedPath());
        assertTrue(served(a.getBridge()).contains("新内容"));
        // A second, fresh start must still serve the new content, which shows that the saved path
        // is read again at launch.
        assertTrue(served(start().getBridge()).contains("新内容"));
    }

    @Test
    public void appContentInstallRejectsPackageWithoutIndex() throws Exception {
        String url = serve(zip("main.js", "//")) + "ok";
        JSONObject data = call(start(), "AppContent", "install", new JSONObject().put("url", url)).getJSONObject("data");
        assertFalse(data.getBoolean("ok"));
        assertTrue(data.getString("error").contains("index.html"));
        // A rejected package must leave neither a saved path nor any web- directory.
        assertEquals("", savedPath());
        assertEquals(0, context.getFilesDir().list((dir, name) -> name.startsWith("web-")).length);
    }

    @Test
    public void startClearsContentPathWithoutIndex() {
        start();
        // An empty directory with no index.html is saved as the server path after a first start.
        File broken = new File(context.getFilesDir(), "web-broken");
        broken.mkdirs();
        context.getSharedPreferences("CapWebViewSettings", Activity.MODE_PRIVATE).edit()
                .putString("serverBasePath", broken.getPath()).commit();
        Bridge bridge = start().getBridge();
        assertEquals("", savedPath());
        assertTrue(served(bridge).contains("离线大厅"));
    }

    @Test
    public void backGoesBackElseExitsOnSecondPressWithinTwoSeconds() throws Exception {
        MainActivity a = start();
        ShadowWebView web = shadowOf(a.getBridge().getWebView());
        web.setCanGoBack(true);
        // While the page can go back, back navigates the web view instead of counting toward exit.
        a.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        a.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // Waiting 2.1 s lets the two-second window expire, so the next press counts as a first
        // press again.
        Thread.sleep(2100);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // A second press within the window finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        web.setCanGoBack(true); // 新系统只退到后台：回来后返回键照旧回退网页
        a.onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
    }

    @Test
    public void portalPageStaysInAppAndGetsSharePolyfillAndHomeButton() {
        Bridge bridge = start().getBridge();
        WebView web = bridge.getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false keeps navigation to an outside page inside the app's WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://portal.example/"));
        client.onPageFinished(web, "https://portal.example/");
        String injected = String.join("\n", PageShadow.scripts);
        assertTrue(injected.contains("C.Plugins.Share"));
        // The local URL must replace the placeholder in the injected script.
        assertTrue(injected.contains("var H='" + bridge.getLocalUrl() + "'"));
        assertFalse(injected.contains("__LOCAL_URL__"));
    }

    @Test
    public void shareStartsChooserOrRejectsNothingToShare() throws Exception {
        MainActivity a = start();
        // An empty options object has nothing to share, so the call is rejected and no activity
        // starts.
        JSONObject none = call(a, "Share", "share", new JSONObject());
        assertEquals("没有可分享的内容", none.getJSONObject("error").getString("message"));
        assertNull(shadowOf(a).getNextStartedActivity());
        JSONObject options = new JSONObject().put("title", "标题").put("text", "来玩").put("url", "https://portal.example/");
        assertTrue(call(a, "Share", "share", options).getBoolean("success"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The text and the url are joined with one space to form the shared text.
        assertEquals("来玩 https://portal.example/", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void canInstallFollowsPackageManager() throws Exception {
        MainActivity a = start();
        // Both values are checked, so the result cannot just be a fixed answer.
        for (boolean allowed : new boolean[] {true, false}) {
            shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(allowed);
            assertEquals(allowed, call(a, "AppUpdater", "canInstall", new JSONObject()).getJSONObject("data").getBoolean("allowed"));
        }
    }

    @Test
    public void installAsksPermissionThenDownloadsAndStartsInstaller() throws Exception {
        MainActivity a = start();
        assertEquals("缺少参数 url", call(a, "AppUpdater", "install", new JSONObject()).getJSONObject("error").getString("message"));
        byte[] apk = new byte[20000];
        // A fixed seed gives the same 20000 pseudo-random bytes on every run, so the downloaded
        // file can be compared byte for byte.
        new Random(1).nextBytes(apk);
        String url = serve(apk);
        JSONObject options = new JSONObject().put("url", url + "ok");
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without install permission, the call resolves with needPermission and opens the
        // unknown-sources settings for this package instead of downloading.
        assertTrue(call(a, "AppUpdater", "install", options).getJSONObject("data").getBoolean("needPermission"));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.welvarix.gameportal", settings.getDataString());

        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // The listener is registered before the install, so the progress events sent during the
        // download reach its id.
        String listener = post(a, "AppUpdater", "addListener", new JSONObject().put("eventName", "progress"));
        JSONObject data = call(a, "AppUpdater", "install", options).getJSONObject("data");
        assertTrue(reply(listener).getJSONObject("data").has("percent"));
        assertTrue(data.getBoolean("ok"));
        assertEquals(apk.length, data.getInt("bytes"));
        // Both the reported byte count and the file on disk must match what the server sent.
        assertArrayEquals(apk, Files.readAllBytes(new File(data.getString("path")).toPath()));
        Intent installer = shadowOf(a).getNextStartedActivity();
        // The installer receives a FileProvider content URI with a read grant, not a file path.
        assertTrue(installer.getDataString().startsWith("content://com.welvarix.gameportal.fileprovider/"));
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // put changes the same options object, so this call requests "/gone" and gets a 404.
        data = call(a, "AppUpdater", "install", options.put("url", url + "gone")).getJSONObject("data");
        assertFalse(data.getBoolean("ok"));
        assertEquals("下载失败 HTTP 404", data.getString("error"));
    }
}
