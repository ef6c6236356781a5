/*
 * Capacitor plugin named LedRing that maps JavaScript calls onto one LedRingManager created in
 * load. Command methods resolve as soon as the work is queued, not when the ring actually changes.
 * isSupported and getDeviceInfo answer directly. Pausing turns the ring off and destroying
 * releases the manager's worker thread, each waiting up to 3000 ms.
 */
package com.cydelix.ledring;

import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@CapacitorPlugin(name = "LedRing")
public class LedRingPlugin extends Plugin {
  private LedRingManager manager;

  @Override
  public void load() {
    super.load();
    manager = new LedRingManager();
  }

  @PluginMethod
  public void getDeviceInfo(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("manufacturer", Build.MANUFACTURER);
    ret.put("model", Build.MODEL);
    ret.put("device", Build.DEVICE);
    ret.put("brand", Build.BRAND);
    call.resolve(ret);
  }

  /**
   * The first call runs the hardware probe synchronously on the calling thread. reason is null
   * when supported is true.
   */
  @PluginMethod
  public void isSupported(PluginCall call) {
    LedRingManager.SupportStatus status = manager.isSupported();
    JSObject ret = new JSObject();
    ret.put("supported", status.supported);
    ret.put("reason", status.reason);
    call.resolve(ret);
  }

  @PluginMethod
  public void setColor(PluginCall call) {
    // Missing channels default to 0. Values outside 0..15 are clamped later, by the manager.
    int red = call.getInt("red", 0);
    int green = call.getInt("green", 0);
    int blue = call.getInt("blue", 0);
    manager.setColorAsync(red, green, blue);
    call.resolve();
  }

  @PluginMethod
  public void blink(PluginCall call) {
    // Without a pattern, the empty default makes the manager stop any blink and start nothing.
    // Intervals below 120 ms are raised to 120.
    JSArray raw = call.getArray("pattern", new JSArray());
    int intervalMs = call.getInt("intervalMs", 700);

    try {
      List<int[]> pattern = parsePattern(raw);
      manager.blinkAsync(pattern, intervalMs);
      call.resolve();
    } catch (JSONException e) {
      // Reached when an entry is not an array or a channel cannot be read as an int.
      call.reject("Invalid blink pattern", "BAD_PATTERN", e);
    }
  }

  @PluginMethod
  public void stopBlink(PluginCall call) {
    manager.stopBlinkAsync();
    call.resolve();
  }

  @PluginMethod
  public void off(PluginCall call) {
    manager.offAsync();
    call.resolve();
  }

  /**
   * Steps with fewer than three values are skipped and extra values are ignored. Example:
   * [[15,0,0],[0,0,15]] alternates full red and full blue.
   */
  private List<int[]> parsePattern(JSONArray raw) throws JSONException {
    List<int[]> out = new ArrayList<>();
    for (int i = 0; i < raw.length(); i++) {
      JSONArray step = raw.getJSONArray(i);
      if (step.length() < 3) {
        continue;
      }
      out.add(new int[]{step.getInt(0), step.getInt(1), step.getInt(2)});
    }
    return out;
  }

  @Override
  protected void handleOnPause() {
    super.handleOnPause();
    // Best-effort: ensure the ring is off while the app is backgrounded.
    manager.shutdownHardwareSync(3000);
  }

  @Override
  protected void handleOnDestroy() {
    super.handleOnDestroy();
    // After this the worker thread has quit, so later async calls on manager post work that never
    // runs.
    manager.releaseSync(3000);
  }
}
