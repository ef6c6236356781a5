/*
 * Capacitor plugin named UVCCamera that exposes camera listing, connection, preview, capture and
 * control methods to JavaScript. Each method reads its options with defaults and calls the
 * matching UVCCameraManager method inside a try block. It resolves when that call returns and
 * rejects with a fixed error code when it throws. Manager callbacks are forwarded as
 * deviceAttached, deviceDetached, frame and error listener events. isPreviewActive is shared
 * between the methods and the frame callback: only a successful startPreview sets it, and
 * disconnect, stopPreview and handleOnDestroy clear it.
 */
package com.cydelix.uvc;

import android.Manifest;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.List;

@CapacitorPlugin(
  name = "UVCCamera",
  permissions = {
    @Permission(strings = { Manifest.permission.CAMERA }, alias = "camera")
  }
)
public class UVCCameraPlugin extends Plugin {
  private static final String TAG = "UVCCameraPlugin";

  private UVCCameraManager cameraManager;
  private boolean isPreviewActive = false;

  @Override
  public void load() {
    super.load();
    // Built with the plugin's Context. The anonymous Callback holds this plugin, so its events
    // reach this plugin's listeners.
    cameraManager = new UVCCameraManager(getContext(), new UVCCameraManager.Callback() {
      @Override
      public void onDeviceAttached(UVCCameraManager.UVCDeviceInfo device) {
        JSObject ret = new JSObject();
        ret.put("device", deviceToJSObject(device));
        notifyListeners("deviceAttached", ret);
      }

      @Override
      public void onDeviceDetached(UVCCameraManager.UVCDeviceInfo device) {
        JSObject ret = new JSObject();
        ret.put("device", deviceToJSObject(device));
        notifyListeners("deviceDetached", ret);
      }

      @Override
      public void onFrame(byte[] frameData, int width, int height) {
        // Frames arriving while no preview is active are dropped before any encoding work.
        if (!isPreviewActive) return;

        JSObject ret = new JSObject();
        // NO_WRAP keeps the Base64 text on one line. The timestamp is wall-clock ms at forwarding,
        // not at capture.
        ret.put("base64", Base64.encodeToString(frameData, Base64.NO_WRAP));
        ret.put("width", width);
        ret.put("height", height);
        ret.put("timestamp", System.currentTimeMillis());
        notifyListeners("frame", ret);
      }

      @Override
      public void onError(String message, String code) {
        JSObject ret = new JSObject();
        ret.put("message", message);
        ret.put("code", code);
        notifyListeners("error", ret);
      }
    });

    Log.i(TAG, "UVCCameraPlugin loaded (stub implementation - AUSBC library pending)");
  }

  @PluginMethod
  public void getDevices(PluginCall call) {
    try {
      // Resolves {devices: [...]}, with each entry in deviceToJSObject form and an empty array
      // when nothing matches.
      List<UVCCameraManager.UVCDeviceInfo> devices = cameraManager.getDevices();
      JSArray deviceArray = new JSArray();

      for (UVCCameraManager.UVCDeviceInfo device : devices) {
        deviceArray.put(deviceToJSObject(device));
      }

      JSObject ret = new JSObject();
      ret.put("devices", deviceArray);
      call.resolve(ret);
    } catch (Exception e) {
      Log.e(TAG, "Error getting devices", e);
      // The message is prefixed here, while the connect, preview, capture and set* rejections pass
      // the exception message through unchanged.
      call.reject("Failed to get devices: " + e.getMessage(), "GET_DEVICES_ERROR");
    }
  }

  @PluginMethod
  public void connect(PluginCall call) {
    // A missing deviceId reaches the manager as null.
    String deviceId = call.getString("deviceId", null);

    try {
      cameraManager.connect(deviceId);
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "Error connecting to camera", e);
      call.reject(e.getMessage(), "CONNECT_ERROR");
    }
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    try {
      // Cleared before the manager call, so frame events stop even if disconnect throws.
      isPreviewActive = false;
      cameraManager.disconnect();
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "Error disconnecting camera", e);
      call.reject("Failed to disconnect: " + e.getMessage(), "DISCONNECT_ERROR");
    }
  }

  @PluginMethod
  public void startPreview(PluginCall call) {
    // Defaults to 1920 by 1080 when the caller gives no size.
    int width = call.getInt("width", 1920);
    int height = call.getInt("height", 1080);

    try {
      cameraManager.startPreview(width, height);
      // Set only after startPreview returns, so a failed start leaves frames gated off.
      isPreviewActive = true;
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "Error starting preview", e);
      call.reject(e.getMessage(), "START_PREVIEW_ERROR");
    }
  }

  @PluginMethod
  public void stopPreview(PluginCall call) {
    try {
      // Cleared first, as in disconnect, so frames stop even if the manager call throws.
      isPreviewActive = false;
      cameraManager.stopPreview();
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "Error stopping preview", e);
      call.reject("Failed to stop preview: " + e.getMessage(), "STOP_PREVIEW_ERROR");
    }
  }

  @PluginMethod
  public void capturePhoto(PluginCall call) {
    try {
      // The call stays pending until one of these callback methods runs. If capturePhoto throws
      // instead, the catch rejects the call with the same code that onError uses.
      cameraManager.capturePhoto(new UVCCameraManager.PhotoCallback() {
        @Override
        public void onPhoto(byte[] photoData, int width, int height) {
          JSObject ret = new JSObject();
          ret.put("base64", Base64.encodeToString(photoData, Base64.NO_WRAP));
          ret.put("width", width);
          ret.put("height", height);
          call.resolve(ret);
        }

        @Override
        public void onError(String message) {
          call.reject(message, "CAPTURE_ERROR");
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "Error capturing photo", e);
      call.reject(e.getMessage(), "CAPTURE_ERROR");
    }
  }

  @PluginMethod
  public void getCapabilities(PluginCall call) {
    try {
      // Resolves with the manager's object as it is, so its keys become the result fields.
      JSObject capabilities = cameraManager.getCapabilities();
      call.resolve(capabilities);
    } catch (Exception e) {
      Log.e(TAG, "Error getting capabilities", e);
      call.reject("Failed to get capabilities: " + e.getMessage(), "CAPABILITIES_ERROR");
    }
  }

  @PluginMethod
  public void setBrightness(PluginCall call) {
    // A missing value defaults to 0 and is passed on without any range check here.
    int value = call.getInt("value", 0);

    try {
      cameraManager.setBrightness(value);
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "Error setting brightness", e);
      call.reject(e.getMessage(), "SET_BRIGHTNESS_ERROR");
    }
  }

  @PluginMethod
  public void setContrast(PluginCall call) {
    int value = call.getInt("value", 0);

    try {
      cameraManager.setContrast(value);
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "Error setting contrast", e);
      call.reject(e.getMessage(), "SET_CONTRAST_ERROR");
    }
  }

  @PluginMethod
  public void setExposure(PluginCall call) {
    int value = call.getInt("value", 0);
    // auto defaults to false when absent, as in setWhiteBalance and setFocus.
    boolean auto = call.getBoolean("auto", false);

    try {
      cameraManager.setExposure(value, auto);
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "Error setting exposure", e);
      call.reject(e.getMessage(), "SET_EXPOSURE_ERROR");
    }
  }

  @PluginMethod
  public void setWhiteBalance(PluginCall call) {
    int value = call.getInt("value", 0);
    boolean auto = call.getBoolean("auto", false);

    try {
      cameraManager.setWhiteBalance(value, auto);
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "Error setting white balance", e);
      call.reject(e.getMessage(), "SET_WHITE_BALANCE_ERROR");
    }
  }

  @PluginMethod
  public void setFocus(PluginCall call) {
    int value = call.getInt("value", 0);
    boolean auto = call.getBoolean("auto", false);

    try {
      cameraManager.setFocus(value, auto);
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "Error setting focus", e);
      call.reject(e.getMessage(), "SET_FOCUS_ERROR");
    }
  }

  @PluginMethod
  public void setZoom(PluginCall call) {
    int value = call.getInt("value", 0);

    try {
      cameraManager.setZoom(value);
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "Error setting zoom", e);
      call.reject(e.getMessage(), "SET_ZOOM_ERROR");
    }
  }

  // getDevices and both device events share this shape: id as text, name, and vendorId and
  // productId as numbers.
  private JSObject deviceToJSObject(UVCCameraManager.UVCDeviceInfo device) {
    JSObject obj = new JSObject();
    obj.put("id", device.id);
    obj.put("name", device.name);
    obj.put("vendorId", device.vendorId);
    obj.put("productId", device.productId);
    return obj;
  }

  @Override
  protected void handleOnDestroy() {
    super.handleOnDestroy();
    // Guarded because load may not have created the manager. The flag is cleared before release so
    // no further frame is forwarded.
    if (cameraManager != null) {
      isPreviewActive = false;
      cameraManager.release();
    }
  }
}
