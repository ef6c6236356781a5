package com.lorderio.cydelix;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The launched app as its page sees it: messages posted to the native listeners, replies read back. */
public class TestApp {
  public static final String SHELL = "https://localhost";
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final WebView webView;
  private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
  private final JavaScriptReplyProxy page = new JavaScriptReplyProxy() {
    @Override
    public void postMessage(String message) {
      replies.add(message);
    }

    @Override
    public void postMessage(byte[] message) {}
  };
  private int callbackId;

  public TestApp() {
    ShadowWebViewHost.install();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    // Capacitor keeps the reply proxy of the page's first message for its answers.
    post("androidBridge", "not json", SHELL, true);
  }

  public void post(String object, String data, String origin, boolean mainFrame) {
    ShadowWebViewHost.listeners.get(object)
      .onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), mainFrame, page);
  }

  /** A shell call from the page; returns the reply, or null when none came. */
  public String shell(String data, String origin, boolean mainFrame) {
    post("AixAndroid", data, origin, mainFrame);
    return replies.poll();
  }

  /** A plug-in call as Capacitor's web side sends it; returns what the bridge sends back. */
  public JSONObject call(String pluginId, String methodName, String options) throws Exception {
    replies.clear();
    String id = String.valueOf(++callbackId);
    post("androidBridge", new JSONObject().put("callbackId", id).put("pluginId", pluginId)
      .put("methodName", methodName).put("options", new JSONObject(options)).toString(), SHELL, true);
    while (true) {
      String reply = replies.poll(5, TimeUnit.SECONDS);
      if (reply == null) throw new AssertionError("no answer to " + methodName);
      JSONObject answer = new JSONObject(reply);
      if (id.equals(answer.optString("callbackId"))) return answer;
    }
  }
}
