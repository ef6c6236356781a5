/*
 * Checks what the UVCCamera plug-in answers through the bridge. Attached USB devices are filtered
 * down to cameras and described. Each native camera or control call is refused with a fixed code
 * and a message pointing to WebView camera mode. disconnect, stopPreview and getCapabilities
 * resolve with no content. Devices are added to Robolectric's shadow UsbManager, with permission
 * granted.
 */
package com.cydelix.uvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.lorderio.cydelix.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UVCCamera reached as the web app reaches it, through the launched app's bridge. */
@RunWith(RobolectricTestRunner.class)
public class UVCCameraPluginTest {
  /**
   * Builds a device with one configuration holding a single interface of interfaceClass. The
   * product id is fixed at 2, and a null product leaves naming to the plug-in.
   */
  static UsbDevice device(String name, int vendorId, int deviceClass, int subclass, int interfaceClass, String product) {
    UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 100);
    configuration.setInterfaces(new Parcelable[] {new UsbInterface(0, 0, "interface", interfaceClass, 0, 0)});
    return new UsbDevice.Builder(name, vendorId, 2, deviceClass, subclass, 0, "maker", product, "1.0",
      new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
  }

  @Test
  public void getDevicesListsTheCamerasAlone() throws Exception {
    TestApp app = new TestApp();
    // No device is attached yet, so devices is an empty array rather than a missing field.
    assertEquals("[]", app.call("UVCCamera", "getDevices", "{}").getJSONObject("data").getJSONArray("devices").toString());

    UsbManager usb = app.activity.getSystemService(UsbManager.class);
    // A composite device: device class 239 with subclass 2, and an interface of class 1, audio.
    UsbDevice composite = device("/dev/bus/usb/001/002", 1133, 239, 2, 1, "Desk Camera");
    // Device class 0 with an interface of USB class 14, video; with no product name, it must come
    // back named "USB Camera".
    UsbDevice video = device("/dev/bus/usb/001/003", 1118, 0, 0, 14, null);
    shadowOf(usb).addOrUpdateUsbDevice(composite, true);
    shadowOf(usb).addOrUpdateUsbDevice(video, true);
    // Interface class 3 is HID; this keyboard must stay out of the list, leaving two entries.
    shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 1241, 0, 0, 3, "Keyboard"), true);
    JSONArray devices = app.call("UVCCamera", "getDevices", "{}").getJSONObject("data").getJSONArray("devices");
    assertEquals(2, devices.length());
    for (int i = 0; i < 2; i++) {
      JSONObject listed = devices.getJSONObject(i);
      // The list order is not fixed, so the expected device is picked by vendor id.
      UsbDevice expected = listed.getInt("vendorId") == 1133 ? composite : video;
      // id is the numeric device id written as a string.
      assertEquals(String.valueOf(expected.getDeviceId()), listed.getString("id"));
      assertEquals(expected == composite ? "Desk Camera" : "USB Camera", listed.getString("name"));
      assertEquals(2, listed.getInt("productId"));
    }
  }

  @Test
  public void nativeCameraCallsRejectPointingToWebViewCameraMode() throws Exception {
    TestApp app = new TestApp();
    // The same message is expected from all six control setters.
    String control = "UVC control not available without AUSBC library";
    String[][] cases = {
      {"connect", "CONNECT_ERROR", "Native UVC camera support not available. AUSBC library integration pending. Please use WebView camera mode."},
      {"startPreview", "START_PREVIEW_ERROR", "Native UVC preview not available. Please use WebView camera mode."},
      {"capturePhoto", "CAPTURE_ERROR", "Native UVC capture not available. Please use WebView camera mode."},
      {"setBrightness", "SET_BRIGHTNESS_ERROR", control}, {"setContrast", "SET_CONTRAST_ERROR", control},
      {"setExposure", "SET_EXPOSURE_ERROR", control}, {"setWhiteBalance", "SET_WHITE_BALANCE_ERROR", control},
      {"setFocus", "SET_FOCUS_ERROR", control}, {"setZoom", "SET_ZOOM_ERROR", control}};
    for (String[] c : cases) {
      // Every method gets the same options, including a device id and a value, so each refusal
      // comes even with arguments given.
      JSONObject answer = app.call("UVCCamera", c[0], "{deviceId: '1', value: 5}");
      assertFalse(c[0], answer.getBoolean("success"));
      // The method name is the assertion message, so a failure names its case.
      assertEquals(c[0], c[1], answer.getJSONObject("error").getString("code"));
      assertEquals(c[0], c[2], answer.getJSONObject("error").getString("message"));
    }
  }

  @Test
  public void disconnectAndStopPreviewResolveAndCapabilitiesAreEmpty() throws Exception {
    TestApp app = new TestApp();
    // Both resolve successfully without any device connected.
    assertTrue(app.call("UVCCamera", "disconnect", "{}").getBoolean("success"));
    assertTrue(app.call("UVCCamera", "stopPreview", "{}").getBoolean("success"));
    JSONObject capabilities = app.call("UVCCamera", "getCapabilities", "{}");
    assertTrue(capabilities.getBoolean("success"));
    // data is an empty object, not null.
    assertEquals("{}", capabilities.getJSONObject("data").toString());
  }
}
