/*
 * Posts shell messages as the page would, JSON with type and value sent to the AixAndroid
 * listener. An accepted message is answered {"type":...,"ok":true}; any other message gets no
 * reply at all. A reply comes only for messages from the shell origin in the main frame. Frame
 * loads are judged by the bridge's WebViewClient: which sub-frame URLs load depends on the origin
 * set by an earlier appOrigin message, and a foreign main-frame URL goes to another activity. A
 * renderer crash must record itself, tear down the WebView, schedule a relaunch and exit.
 */
package com.lorderio.cydelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.security.Permission;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
  /**
   * An https origin with an explicit port; the same host on another port counts as a different
   * origin.
   */
  static final String APP = "https://app.example:8443";

  static String call(String type, String value) throws Exception {
    return new JSONObject().put("type", type).put("value", value).toString();
  }

  /** Whether the installed client cancels this navigation. */
  static boolean cancels(TestApp app, String url, boolean mainFrame) {
    // Only the URL and the main-frame flag vary; every request is a plain GET with no gesture and
    // no redirect.
    WebResourceRequest request = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    // true means the client cancels the load.
    return app.activity.getBridge().getWebViewClient().shouldOverrideUrlLoading(app.webView, request);
  }

  @Test
  public void appOriginIsAcknowledgedOpensFramesToItAndHttpClearsIt() throws Exception {
    TestApp app = new TestApp();
    // Before any appOrigin message, a sub-frame to the app origin is cancelled.
    assertTrue(cancels(app, APP + "/y", false));
    // The path /x is not kept: afterwards, frames to other paths on that origin load.
    assertEquals("{\"type\":\"appOrigin\",\"ok\":true}", app.shell(call("appOrigin", APP + "/x"), TestApp.SHELL, true));
    assertFalse(cancels(app, APP + "/y", false));
    // An http value is still acknowledged, but it clears the app origin, so the same frame is
    // cancelled again.
    assertEquals("{\"type\":\"appOrigin\",\"ok\":true}", app.shell(call("appOrigin", "http://app.example:8443/x"), TestApp.SHELL, true));
    assertTrue(cancels(app, APP + "/y", false));
  }

  @Test
  public void orientationSetsAndAutoReleasesTheKioskOrientation() throws Exception {
    TestApp app = new TestApp();
    String[] modes = {"landscape", "landscape_reversed", "portrait", "portrait_reversed", "auto"};
    // Codes line up with modes by index; "auto" releases the orientation to UNSPECIFIED.
    int[] codes = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
      ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED};
    for (int i = 0; i < modes.length; i++) {
      assertEquals("{\"type\":\"orientation\",\"ok\":true}", app.shell(call("orientation", modes[i]), TestApp.SHELL, true));
      assertEquals(modes[i], codes[i], app.activity.getRequestedOrientation());
    }
  }

  @Test
  public void screenOrientationAppliesOnAPhoneOnlyWhileNoOperatorOrientationIsSet() throws Exception {
    TestApp app = new TestApp();
    String ack = "{\"type\":\"screenOrientation\",\"ok\":true}";
    // With no operator orientation set, the page's request applies on the default phone-sized
    // screen.
    assertEquals(ack, app.shell(call("screenOrientation", "sensor"), TestApp.SHELL, true));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, app.activity.getRequestedOrientation());
    app.shell(call("orientation", "landscape"), TestApp.SHELL, true);
    // Acknowledged, but ignored while the operator's landscape holds.
    assertEquals(ack, app.shell(call("screenOrientation", "portrait"), TestApp.SHELL, true));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
    // "auto" clears the operator orientation, so the page's portrait applies again.
    app.shell(call("orientation", "auto"), TestApp.SHELL, true);
    app.shell(call("screenOrientation", "portrait"), TestApp.SHELL, true);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
  }

  @Test
  @Config(qualifiers = "sw800dp")
  public void screenOrientationChangesNothingOnATablet() throws Exception {
    TestApp app = new TestApp();
    assertEquals("{\"type\":\"screenOrientation\",\"ok\":true}", app.shell(call("screenOrientation", "sensor"), TestApp.SHELL, true));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity.getRequestedOrientation());
  }

  @Test
  public void callsFromElsewhereOrNotUnderstoodGetNoReply() throws Exception {
    TestApp app = new TestApp();
    // shell() polls without waiting, so null means no reply was queued by the time post returned.
    // Here that holds both for the app origin instead of the shell origin and for a sub-frame.
    assertNull(app.shell(call("orientation", "landscape"), APP, true));
    assertNull(app.shell(call("orientation", "landscape"), TestApp.SHELL, false));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity.getRequestedOrientation());
    // An unknown type and unparseable JSON are dropped silently as well.
    assertNull(app.shell(call("reboot", "now"), TestApp.SHELL, true));
    assertNull(app.shell("{not json", TestApp.SHELL, true));
  }

  @Test
  public void frameGuardLoadsOnlyAllowedFramesAndLeavesTheMainFrameToCapacitor() throws Exception {
    TestApp app = new TestApp();
    app.shell(call("appOrigin", APP), TestApp.SHELL, true);
    // Blank, data and blob URLs, the shell origin and the app origin all load in sub-frames.
    for (String url : new String[] {"about:blank", "data:text/html,hi", "blob:https://localhost/1", "https://localhost/a", APP + "/b"}) {
      assertFalse(url, cancels(app, url, false));
    }
    // http to the shell host, another host, and the app host on another port are all cancelled.
    for (String url : new String[] {"http://localhost/a", "https://other.example/", "https://app.example:9443/"}) {
      assertTrue(url, cancels(app, url, false));
    }
    // Cancelled sub-frames open nothing elsewhere.
    assertNull(shadowOf(app.activity).getNextStartedActivity());
    // A foreign main-frame URL is cancelled and handed to another activity, with the URL as its
    // data.
    assertTrue(cancels(app, "https://other.example/", true));
    assertEquals(Uri.parse("https://other.example/"), shadowOf(app.activity).getNextStartedActivity().getData());
  }

  @Test
  public void rendererGoneRecordsTheCrashDestroysTheWebViewSetsTheRelaunchAndExits() {
    TestApp app = new TestApp();
    WebViewClient client = app.activity.getBridge().getWebViewClient();
    RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
      public boolean didCrash() { return true; }
      public int rendererPriorityAtExit() { return 2; }
    };
    // Turns System.exit into a SecurityException carrying the status. Every other permission check
    // is allowed, including the reset in finally.
    SecurityManager exits = new SecurityManager() {
      @Override public void checkPermission(Permission perm) {}
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    };
    // Taken before the crash, so the alarm's trigger time can be bounded from below.
    long now = SystemClock.elapsedRealtime();
    System.setSecurityManager(exits);
    try {
      client.onRenderProcessGone(app.webView, detail);
      // Reached only if onRenderProcessGone returns instead of exiting.
      throw new AssertionError("did not exit");
    } catch (SecurityException e) {
      assertEquals("exit 0", e.getMessage());
    } finally {
      System.setSecurityManager(null);
    }
    String record = app.activity.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
      .getString("cydelix_last_renderer_crash", "");
    // The stored record ends with the detail's two fields written as JSON.
    assertTrue(record, record.contains("\"didCrash\":true,\"rendererPriorityAtExit\":2}"));
    assertNull(app.webView.getParent());
    assertTrue(shadowOf(app.webView).wasDestroyCalled());
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
    // The relaunch alarm runs on the elapsed-realtime clock, 300 ms after the crash. The window
    // runs from just before the call to just after it.
    assertTrue(alarm.getTriggerAtMs() >= now + 300 && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime() + 300);
  }
}
