/*
 * Hosts the Capacitor web app as an always-on kiosk screen and adds a small native layer around
 * its WebView. Once the bridge exists, a web message listener named AixAndroid accepts JSON calls
 * from the shell origin's main frame, dispatches them to origin registration or orientation
 * handlers, and acknowledges each handled call. A replacement WebView client limits subframe
 * navigation to about, data and blob documents, or to https URLs on the shell origin or the origin
 * registered by the appOrigin call. When the WebView renderer process dies, the activity writes a
 * crash record into the Capacitor preferences store, tears down the WebView, schedules a relaunch
 * through AlarmManager and exits the process.
 */
package com.lorderio.cydelix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.Collections;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

  private static final String TAG = "CydeLix";

  // Injected into the page as window.AixAndroid.
  private static final String SHELL_OBJECT = "AixAndroid";

  // Capacitor Preferences store, used here to leave a renderer crash marker.
  private static final String CAPACITOR_PREFS = "CapacitorStorage";
  private static final String CRASH_MARKER_KEY = "cydelix_last_renderer_crash";

  /**
   * Each install routine sets its flag only after it succeeds, or for the shell object when the
   * WebView cannot support it, so the onStart calls retry after a failed or too-early attempt and
   * become no-ops afterwards.
   */
  private boolean shellObjectInstalled = false;
  private boolean crashClientInstalled = false;

  // Set while the operator has chosen a fixed kiosk orientation; the web
  // layer's screenOrientation requests are ignored meanwhile.
  private volatile boolean operatorOrientation = false;

  // Origin of the app frame pushed by the web app, so frame navigation is
  // allowed to it in addition to the shell origin.
  private volatile String appFrameOrigin = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Returns early if the bridge's WebView does not exist yet; onStart tries again.
    installShellObject();
  }

  @Override
  public void onStart() {
    super.onStart();
    installShellObject();
    installRenderCrashRecovery();
  }

  private String shellOrigin() {
    Bridge b = getBridge();
    return b.getScheme() + "://" + b.getHost();
  }

  private void installShellObject() {
    if (shellObjectInstalled) return;
    try {
      Bridge bridge = getBridge();
      if (bridge == null || bridge.getWebView() == null) return;
      // The listener is pinned to the shell origin, in addition to the
      // runtime origin check below.
      if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        Log.w(TAG, "WebView without web message listeners: no shell object (update Android System WebView)");
        // Marked installed so later onStart calls neither retry nor log again on a WebView that
        // lacks the feature.
        shellObjectInstalled = true;
        return;
      }
      WebViewCompat.addWebMessageListener(
        bridge.getWebView(),
        SHELL_OBJECT,
        Collections.singleton(shellOrigin()),
        (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
          // Only the main frame loaded from exactly the shell origin may
          // issue shell calls.
          if (!isMainFrame || !shellOrigin().equals(sourceOrigin.toString())) {
            Log.w(TAG, "Shell call refused from " + sourceOrigin
              + (isMainFrame ? "" : " (a frame)"));
            return;
          }
          // Only the three known type names come back, so the acknowledgement JSON built from fn
          // needs no escaping.
          String fn = handleShellMessage(message.getData());
          if (fn != null) {
            // Acknowledge handled calls to the web layer.
            replyProxy.postMessage(
              "{\"type\":\"" + fn + "\",\"ok\":true}"
            );
          }
        }
      );
      shellObjectInstalled = true;
    } catch (Exception e) {
      Log.w(TAG, "Failed to install the shell object", e);
    }
  }

  /**
   * Dispatches a shell call from the web layer; returns the handled type,
   * or null if the message was not understood.
   */
  private String handleShellMessage(String data) {
    try {
      // A null payload is treated as an empty object, which yields an empty type and falls to the
      // default branch.
      JSONObject msg = new JSONObject(data != null ? data : "{}");
      String fn = msg.optString("type", "");
      // A missing or JSON-null value becomes null; other values come back as strings. Example:
      // {"type":"orientation","value":"landscape"} calls setKioskOrientation("landscape") and
      // returns "orientation".
      String arg = msg.isNull("value") ? null : msg.optString("value", null);
      switch (fn) {
        case "appOrigin":
          // A non-https or malformed URL stores null, which clears any earlier registered frame
          // origin.
          appFrameOrigin = httpsOrigin(arg);
          return fn;
        case "orientation":
          setKioskOrientation(arg);
          return fn;
        case "screenOrientation":
          setScreenOrientation(arg);
          return fn;
        default:
          return null;
      }
    } catch (Exception e) {
      Log.w(TAG, "Bad shell message", e);
      return null;
    }
  }

  /** https://host[:port] for an https URL; null for anything else. */
  private static String httpsOrigin(String url) {
    if (url == null) return null;
    Uri uri = Uri.parse(url);
    if (!"https".equals(uri.getScheme()) || uri.getHost() == null
        || uri.getUserInfo() != null) {
      return null;
    }
    int port = uri.getPort();
    return "https://" + uri.getHost()
      + ((port > 0 && port != 443) ? ":" + port : "");
  }

  /**
   * May frames navigate to this URL? about, data and blob documents are
   * allowed, as are https URLs on the shell origin or the registered app
   * origin; everything else is refused.
   */
  private boolean frameMayGo(Uri uri) {
    String scheme = uri.getScheme();
    if ("about".equals(scheme) || "data".equals(scheme) || "blob".equals(scheme)) {
      return true;
    }
    // The comparison is on normalised origins, so an http URL or one on another port never
    // matches.
    String origin = httpsOrigin(uri.toString());
    return origin != null
      && (origin.equals(shellOrigin()) || origin.equals(appFrameOrigin));
  }

  /**
   * Installs a WebView client that guards subframe navigation and, when the
   * renderer process is gone, records a crash marker and restarts the app.
   */
  private void installRenderCrashRecovery() {
    if (crashClientInstalled) return;
    try {
      Bridge bridge = getBridge();
      if (bridge == null || bridge.getWebView() == null) return;
      bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          if (request.isForMainFrame()) {
            // Main-frame navigation stays with Capacitor's own handling.
            return super.shouldOverrideUrlLoading(view, request);
          }
          // Subframe guard: only allowed origins may be loaded in frames.
          boolean allow = frameMayGo(request.getUrl());
          if (!allow) {
            Log.w(TAG, "Frame navigation refused: " + request.getUrl());
          }
          // True cancels the subframe load; false lets the WebView load it.
          return !allow;
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
          boolean didCrash = false;
          int priority = -1;
          // RenderProcessGoneDetail's accessors exist only from Android O, so older devices record
          // false and -1.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            didCrash = detail.didCrash();
            priority = detail.rendererPriorityAtExit();
          }
          Log.e(TAG, "WebView renderer gone (didCrash=" + didCrash
            + ", priority=" + priority + ") — restarting app");
          saveCrashMarker(didCrash, priority);
          // After a handled renderer loss this WebView cannot be used again, so it is detached
          // from its parent and destroyed before the process ends.
          destroyWebViewSafely(view);
          relaunchApp();
          return true; // handled; false would let the default handler kill the app
        }
      });
      crashClientInstalled = true;
    } catch (Exception e) {
      Log.w(TAG, "Failed to install render crash recovery", e);
    }
  }

  private void saveCrashMarker(boolean didCrash, int priority) {
    try {
      SharedPreferences prefs = getSharedPreferences(CAPACITOR_PREFS, MODE_PRIVATE);
      String record = "{\"at\":" + System.currentTimeMillis()
        + ",\"didCrash\":" + didCrash
        + ",\"rendererPriorityAtExit\":" + priority + "}";
      // commit writes synchronously, so the record reaches storage before relaunchApp exits the
      // process, whereas apply's background write could be lost. A record looks like {"at":<epoch
      // ms>,"didCrash":true,"rendererPriorityAtExit":2}.
      prefs.edit().putString(CRASH_MARKER_KEY, record).commit();
    } catch (Exception e) {
      Log.w(TAG, "Failed to persist crash marker", e);
    }
  }

  private void destroyWebViewSafely(WebView view) {
    try {
      ViewGroup parent = (ViewGroup) view.getParent();
      if (parent != null) parent.removeView(view);
      view.destroy();
    } catch (Exception ignored) {
      // best effort — process exit follows regardless
    }
  }

  private void relaunchApp() {
    try {
      Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (launch != null) {
        // CLEAR_TASK together with NEW_TASK starts the launcher activity in a fresh task.
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // CANCEL_CURRENT drops any earlier pending relaunch matching this request code and intent,
        // so the new one is used.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pending = PendingIntent.getActivity(this, 0, launch, flags);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
          // ELAPSED_REALTIME counts from boot and does not wake a sleeping device; the alarm fires
          // 300 ms after now.
          alarms.set(AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 300, pending);
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "Failed to schedule relaunch", e);
    }
    // Kill the process so the scheduled relaunch starts fresh.
    finishAffinity();
    Runtime.getRuntime().exit(0);
  }

  /**
   * Example: a smallest width of 411 counts as a phone, while 800 counts as a tablet, where
   * setScreenOrientation does nothing.
   */
  private boolean isPhone() {
    // smallestScreenWidthDp < 600 is treated as a phone.
    return getResources().getConfiguration().smallestScreenWidthDp < 600;
  }

  /**
   * Orientation requested by the web layer, applied on phones only and
   * only while no operator kiosk orientation is set: "sensor" follows the
   * sensor, anything else locks portrait.
   */
  private void setScreenOrientation(String mode) {
    // While an operator orientation is set, or on a tablet, the request is dropped silently,
    // though handleShellMessage still acknowledges the call.
    if (operatorOrientation || !isPhone()) return;
    String m = mode != null ? mode : "";
    final int code;
    switch (m) {
      case "sensor":
        code = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        break;
      case "portrait":
      default:
        code = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        break;
    }
    // runOnUiThread runs the change at once when already on the UI thread, or posts it there from
    // any other thread.
    runOnUiThread(() -> setRequestedOrientation(code));
  }

  private void setKioskOrientation(String mode) {
    String m = mode != null ? mode : "";
    final int code;
    switch (m) {
      case "landscape":
        code = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        break;
      case "landscape_reversed":
        code = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        break;
      case "portrait":
        code = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        break;
      case "portrait_reversed":
        code = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        break;
      default:
        // Unknown value: release the operator orientation.
        code = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        break;
    }
    // An unknown value such as "auto" clears the flag, letting setScreenOrientation act again, and
    // hands orientation back to the system.
    operatorOrientation = code != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    runOnUiThread(() -> setRequestedOrientation(code));
  }
}
