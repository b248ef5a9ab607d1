/*
 * Hosts the Capacitor web view and adds native behavior around it. It registers the plugins and
 * repairs a stored content path before the bridge starts. Afterwards it attaches back-button
 * handling and two page-load listeners that inject JavaScript. One injected script routes
 * navigator.share to the Share plugin, falling back to the clipboard. The other adds a floating
 * button on remote-site pages that returns to the bridge's local URL. Order in onCreate matters:
 * registration and the path repair run before super.onCreate creates the bridge, and the steps
 * that call getBridge run after it.
 */
package com.welvarix.gameportal;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.File;

public class MainActivity extends BridgeActivity {
    /**
     * Two presses within 2000 ms exit. lastBackAt holds the first press and starts at 0, so the
     * very first press can never exit.
     */
    private static final long EXIT_WINDOW_MS = 2000;
    private long lastBackAt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注册原生插件
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(AppContentPlugin.class);
        registerPlugin(SharePlugin.class);

        // serverBasePath 指向的目录缺少 index.html 时清空它
        clearBrokenContentPath();

        super.onCreate(savedInstanceState);
        registerBackHandler();
        installShareBridge(); // 每次页面载入后补 navigator.share polyfill
        installHomeFab();     // 远程站点页面左下角挂一个「离线大厅」悬浮按钮
    }

    /**
     * Acts only when the hostname test passes and no button with the id already exists. A drag
     * that moves the button has total movement (|dx| + |dy|) over 8 px; for example, dx 5 and dy 4
     * give 9. A drag stores the rounded top-left corner in localStorage for later pages to
     * restore. A smaller movement counts as a tap and replaces the location with the local URL.
     * __LOCAL_URL__ is substituted in installHomeFab.
     */
    private static final String HOME_FAB =
        "(function(){try{"
      + "var h=location.hostname||'';if(h.indexOf('portal.example')<0)return;"
      + "if(document.getElementById('quwan-fab'))return;"
      + "var H='__LOCAL_URL__';"
      + "var st=document.createElement('style');"
      + "st.textContent='#quwan-fab{position:fixed;left:10px;bottom:14px;z-index:2147483000;"
      + "padding:9px 13px;border-radius:999px;background:rgba(22,18,46,.85);color:#f2efff;"
      + "font:600 13px/1 -apple-system,\\'PingFang SC\\',\\'Microsoft YaHei\\',sans-serif;"
      + "border:1px solid rgba(255,255,255,.20);box-shadow:0 4px 14px rgba(0,0,0,.35);"
      + "opacity:.72;user-select:none;-webkit-user-select:none;touch-action:none}';"
      + "document.head.appendChild(st);"
      + "var d=document.createElement('div');d.id='quwan-fab';d.textContent='🏠 离线大厅';"
      + "document.body.appendChild(d);"
      + "try{var p=JSON.parse(localStorage.getItem('quwan_fab')||'null');"
      + "if(p&&p.length===2){d.style.left=p[0]+'px';d.style.top=p[1]+'px';d.style.bottom='auto';}}catch(e2){}"
      + "var sx=0,sy=0,ox=0,oy=0,moved=0,drag=0;"
      + "function dn(e){var t=e.touches?e.touches[0]:e;drag=1;moved=0;sx=t.clientX;sy=t.clientY;"
      + "var r=d.getBoundingClientRect();ox=r.left;oy=r.top;}"
      + "function mv(e){if(!drag)return;var t=e.touches?e.touches[0]:e;"
      + "var dx=t.clientX-sx,dy=t.clientY-sy;if(Math.abs(dx)+Math.abs(dy)>8)moved=1;"
      + "d.style.left=(ox+dx)+'px';d.style.top=(oy+dy)+'px';d.style.bottom='auto';"
      + "if(e.cancelable)e.preventDefault();}"
      + "function up(){if(!drag)return;drag=0;if(moved){try{var r=d.getBoundingClientRect();"
      + "localStorage.setItem('quwan_fab',JSON.stringify([Math.round(r.left),Math.round(r.top)]));"
      + "}catch(e3){}}else{location.replace(H);}}"
      + "d.addEventListener('touchstart',dn,{passive:true});d.addEventListener('touchmove',mv,{passive:false});"
      + "d.addEventListener('touchend',up);d.addEventListener('mousedown',dn);"
      + "document.addEventListener('mousemove',mv);document.addEventListener('mouseup',up);"
      + "}catch(e){}})();";

    /** 在远程站点页面注入一个可拖动、记住上次位置的悬浮按钮，点按回到本地离线大厅 */
    private void installHomeFab() {
        Bridge bridge = getBridge();
        if (bridge == null) return;
        // Without a local URL the button has nowhere to go, so nothing is injected.
        final String localUrl = bridge.getLocalUrl();
        if (localUrl == null || localUrl.isEmpty()) return;
        // The URL is inlined once, so every page load evaluates the same finished script.
        final String js = HOME_FAB.replace("__LOCAL_URL__", localUrl);
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                // Runs after every page load. The script's own host and id checks keep local pages
                // free of the button and prevent a second button on reload.
                view.evaluateJavascript(js, null);
            }
        });
    }

    /** 返回键：网页能回就回退，否则「再按一次退出」 */
    private void registerBackHandler() {
        // Registered with the activity as lifecycle owner, so the callback only receives presses
        // while the activity is started.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Bridge bridge = getBridge();
                WebView webView = bridge == null ? null : bridge.getWebView();
                // Web history comes first: back keeps navigating inside the web view until it
                // cannot go back any further.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                long now = System.currentTimeMillis();
                if (now - lastBackAt < EXIT_WINDOW_MS) {
                    // 第二次：交还系统退出
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true); // 新系统只退到后台，回来后照旧拦截返回键
                } else {
                    // Outside the window a press only arms the timer. Presses at 0 and 1500 ms
                    // exit; presses at 0 and 2500 ms just re-arm it.
                    lastBackAt = now;
                    Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** 页面每次载入后注入 navigator.share polyfill */
    private void installShareBridge() {
        Bridge bridge = getBridge();
        if (bridge == null) return;
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                view.evaluateJavascript(SHARE_POLYFILL, null);
            }
        });
    }

    /**
     * A native navigator.share is left untouched. Otherwise share calls the Share plugin with
     * empty strings for missing fields. If the plugin is absent or rejects, for example because
     * nothing is shareable, text and url joined by a space go to the clipboard. When no clipboard
     * API exists, share rejects. canShare is stubbed to always return true.
     */
    private static final String SHARE_POLYFILL =
        "(function(){"
      + "if(navigator.share)return;"
      + "function nv(d){return new Promise(function(ok,no){"
      + "var C=window.Capacitor;var P=(C&&C.Plugins)?C.Plugins.Share:null;"
      + "if(!P){no(new Error('no Share plugin'));return;}"
      + "P.share({title:(d&&d.title)||'',text:(d&&d.text)||'',url:(d&&d.url)||''}).then(ok,no);"
      + "});}"
      + "navigator.share=function(d){"
      + "var body=[(d&&d.text)||'',(d&&d.url)||''].filter(Boolean).join(' ');"
      + "return nv(d).catch(function(){return (navigator.clipboard&&navigator.clipboard.writeText)"
      + "?navigator.clipboard.writeText(body):Promise.reject();});"
      + "};"
      + "if(!navigator.canShare)navigator.canShare=function(){return true;};"
      + "})();";

    /**
     * Preference file and key holding the served content directory that clearBrokenContentPath
     * checks.
     */
    private static final String PREFS = "CapWebViewSettings";
    private static final String KEY_PATH = "serverBasePath";

    private void clearBrokenContentPath() {
        try {
            SharedPreferences p = getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
            String path = p.getString(KEY_PATH, "");
            // An empty or absent value leaves nothing to check.
            if (path != null && !path.isEmpty()) {
                File idx = new File(path, "index.html");
                // A missing index.html, or a directory with that name, resets the key to empty.
                // apply updates the in-memory value at once, so the following super.onCreate
                // already sees the cleared path.
                if (!idx.isFile()) {
                    p.edit().putString(KEY_PATH, "").apply();
                }
            }
        } catch (Exception ignore) {}
    }
}
