/*
 * Drives the LedRing plug-in through TestApp.call and reads back each state the ring showed from
 * log lines tagged jnielc: "ring [r, g, b]" when a seek session stops, and "ring off [...]" when
 * the ring is turned off. States come from the plug-in's own thread, so ring(count) polls on the
 * real clock. Blink steps are released by advancing Robolectric's shadow clock, and quiet() then
 * gives real time in which no further state may show.
 */
package com.cydelix.ledring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.SystemClock;

import com.lorderio.cydelix.TestApp;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** LedRing reached as the web app reaches it, through the launched app's bridge; the ring read from the jnielc stand-in's log. */
@RunWith(RobolectricTestRunner.class)
public class LedRingPluginTest {
  /**
   * List indices count shown states in log order.
   */
  static List<String> ring() {
    return ShadowLog.getLogsForTag("jnielc").stream().map(log -> log.msg).collect(Collectors.toList());
  }

  /** Waits until the ring has shown this many states, and returns them. */
  static List<String> ring(int count) throws InterruptedException {
    // Polls at most 500 times 10 ms, about five seconds; on timeout it returns the shorter list
    // and the caller's get or size check fails.
    for (int i = 0; i < 500 && ring().size() < count; i++) Thread.sleep(10);
    return ring();
  }

  /** The ring after a short wait in which nothing more should show. */
  static List<String> quiet() throws InterruptedException {
    Thread.sleep(300);
    return ring();
  }

  static JSONObject call(TestApp app, String method, String options) throws Exception {
    JSONObject answer = app.call("LedRing", method, options);
    // Fails with the whole answer as message, so a refused call must use app.call directly, as the
    // BAD_PATTERN check does.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.optJSONObject("data");
  }

  @Test
  public void getDeviceInfoAnswersTheDevice() throws Exception {
    JSONObject info = call(new TestApp(), "getDeviceInfo", "{}");
    assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
    assertEquals(Build.MODEL, info.getString("model"));
    assertEquals(Build.DEVICE, info.getString("device"));
    assertEquals(Build.BRAND, info.getString("brand"));
  }

  @Test
  public void isSupportedProbesOnceAndLeavesTheRingDark() throws Exception {
    TestApp app = new TestApp();
    for (int i = 0; i < 2; i++) {
      JSONObject status = call(app, "isSupported", "{}");
      assertTrue(status.getBoolean("supported"));
      assertTrue(status.isNull("reason"));
    }
    // isSupported called twice still shows a single dark state.
    assertEquals(List.of("ring [0, 0, 0]"), ring(1));
  }

  @Test
  public void setColorClampsDefaultsToZeroAndSpacesCommands() throws Exception {
    TestApp app = new TestApp();
    call(app, "setColor", "{red: 20, green: -5, blue: 7}");
    // 20 is held at 15, -5 is raised to 0, and 7 passes through.
    assertEquals("ring [15, 0, 7]", ring(2).get(1));
    long first = SystemClock.elapsedRealtime();
    // Only green is given, so red and blue fall to 0 rather than keeping 15 and 7.
    call(app, "setColor", "{green: 3}");
    assertEquals("ring [0, 3, 0]", ring(3).get(2));
    // The shadow clock must have moved at least 120 ms between these two shown states.
    assertTrue(SystemClock.elapsedRealtime() - first >= 120);
  }

  @Test
  public void blinkCyclesAtNoLessThan120MsAndRefusesABadPattern() throws Exception {
    TestApp app = new TestApp();
    // 50 ms is below the floor, so steps come every 120 ms: after 60 ms nothing shows, after 120
    // ms the second colour shows, and after another 120 ms the cycle wraps to the first.
    call(app, "blink", "{pattern: [[15, 0, 0], [0, 0, 15]], intervalMs: 50}");
    assertEquals("ring [15, 0, 0]", ring(2).get(1));
    ShadowSystemClock.advanceBy(Duration.ofMillis(60));
    assertEquals(2, quiet().size());
    ShadowSystemClock.advanceBy(Duration.ofMillis(60));
    assertEquals("ring [0, 0, 15]", ring(3).get(2));
    ShadowSystemClock.advanceBy(Duration.ofMillis(120));
    assertEquals("ring [15, 0, 0]", ring(4).get(3));

    // A bare number where a three-level colour is expected is refused.
    JSONObject bad = app.call("LedRing", "blink", "{pattern: [5]}");
    assertFalse(bad.getBoolean("success"));
    assertEquals("BAD_PATTERN", bad.getJSONObject("error").getString("code"));
  }

  @Test
  public void anEmptyPatternStartsNothing() throws Exception {
    TestApp app = new TestApp();
    call(app, "blink", "{pattern: [], intervalMs: 200}");
    call(app, "isSupported", "{}");
    ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
    assertEquals(List.of("ring [0, 0, 0]"), quiet());
  }

  @Test
  public void stopBlinkEndsTheCycleAndOffDarkensTheRing() throws Exception {
    TestApp app = new TestApp();
    call(app, "blink", "{pattern: [[1, 2, 3], [4, 5, 6]], intervalMs: 200}");
    ring(2);
    call(app, "stopBlink", "{}");
    ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
    // At 200 ms, two colours would have shown about five more states in 1000 ms; the count stays
    // at two.
    assertEquals(2, quiet().size());

    call(app, "blink", "{pattern: [[1, 2, 3]], intervalMs: 200}");
    ring(3);
    call(app, "off", "{}");
    // off turns the ring off and then shows an explicit dark state.
    assertEquals(List.of("ring off [0, 0, 0]", "ring [0, 0, 0]"), ring(5).subList(3, 5));
    ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
    assertEquals(5, quiet().size());
  }

  @Test
  public void pauseDarkensTheRingAndDestroyReleasesTheWorker() throws Exception {
    TestApp app = new TestApp();
    call(app, "setColor", "{red: 9}");
    ring(2);
    app.controller.pause();
    // ring() does not wait here, so both states must already be logged when pause returns.
    assertEquals(List.of("ring off [0, 0, 0]", "ring [0, 0, 0]"), ring().subList(2, 4));
    long workers = workers();
    app.controller.stop().destroy();
    for (int i = 0; i < 500 && workers() == workers; i++) Thread.sleep(10);
    assertEquals(workers - 1, workers());
  }

  static long workers() {
    // getAllStackTraces lists live threads only, so a finished worker drops out of the count.
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("LedRingThread")).count();
  }
}
