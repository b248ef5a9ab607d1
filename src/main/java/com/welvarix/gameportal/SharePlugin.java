/*
 * Joins text and url with a space and shows the system share chooser with that body. A title, when
 * given, becomes both the subject extra and the chooser heading; otherwise the heading is 分享. The
 * call rejects when text and url are both empty or the activity cannot start. It resolves once the
 * chooser opens, not when sharing finishes.
 */
package com.welvarix.gameportal;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 原生系统分享：弹出系统分享面板。
 */
@CapacitorPlugin(name = "Share")
public class SharePlugin extends Plugin {
    @PluginMethod
    public void share(PluginCall call) {
        String title = call.getString("title", "");
        String text = call.getString("text", "");
        String url = call.getString("url", "");

        // 组装分享文本：text + url，以空格分隔
        StringBuilder sb = new StringBuilder();
        if (text != null && !text.isEmpty()) sb.append(text);
        if (url != null && !url.isEmpty()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(url);
        }
        String body = sb.toString();
        // A title alone is not enough: a call with only a title is rejected.
        if (body.isEmpty()) {
            call.reject("没有可分享的内容");
            return;
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (title != null && !title.isEmpty()) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        send.putExtra(Intent.EXTRA_TEXT, body);

        Intent chooser = Intent.createChooser(send, title != null && !title.isEmpty() ? title : "分享");
        try {
            getActivity().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }
}
