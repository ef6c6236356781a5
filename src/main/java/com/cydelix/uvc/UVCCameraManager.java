/*
 * Finds attached USB devices that look like cameras and describes each one as a UVCDeviceInfo;
 * that listing is the only query that returns data. connect, startPreview, capturePhoto and every
 * set* control always throw an Exception whose message points to WebView camera mode. disconnect,
 * stopPreview and release only log, and getCapabilities returns an empty object. The plugin relays
 * the exception messages to JavaScript as rejections.
 */
package com.cydelix.uvc;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * UVC Camera Manager (Stub Implementation)
 * This is a placeholder implementation until AUSBC library integration is complete
 */
public class UVCCameraManager {
  private static final String TAG = "UVCCameraManager";

  private final Context context;
  private final UsbManager usbManager;
  private final Callback callback;

  /**
   * Device info data class
   */
  public static class UVCDeviceInfo {
    public String id;
    public String name;
    public int vendorId;
    public int productId;

    /**
     * Snapshot taken when the device is listed. id is the numeric device id as text, and name
     * falls back to USB Camera when the device reports no product name.
     */
    public UVCDeviceInfo(UsbDevice device) {
      this.id = String.valueOf(device.getDeviceId());
      this.name = device.getProductName() != null ? device.getProductName() : "USB Camera";
      this.vendorId = device.getVendorId();
      this.productId = device.getProductId();
    }
  }

  /**
   * Events delivered to the owner; the plugin turns each one into a listener event.
   */
  public interface Callback {
    void onDeviceAttached(UVCDeviceInfo device);
    void onDeviceDetached(UVCDeviceInfo device);
    void onFrame(byte[] frame, int width, int height);
    void onError(String message, String code);
  }

  /**
   * usbManager is null if the system provides no USB service, and getDevices then returns an empty
   * list.
   */
  public UVCCameraManager(Context context, Callback callback) {
    this.context = context;
    this.callback = callback;
    this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    Log.d(TAG, "UVCCameraManager initialized (stub implementation)");
  }

  public List<UVCDeviceInfo> getDevices() {
    List<UVCDeviceInfo> devices = new ArrayList<>();

    if (usbManager != null) {
      // The map is keyed by device name; only its values are used, and they come in no fixed
      // order.
      HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
      for (UsbDevice device : deviceList.values()) {
        // Check if it's a video device (UVC)
        if (isLikelyCamera(device)) {
          devices.add(new UVCDeviceInfo(device));
          Log.d(TAG, "Found potential UVC device: " + device.getProductName());
        }
      }
    }

    return devices;
  }

  /**
   * A device matching either rule counts as a camera, and the rules are checked in that order. The
   * interface scan stops at the first video interface.
   */
  private boolean isLikelyCamera(UsbDevice device) {
    // Basic heuristic: device class 239 (Miscellaneous) with subclass 2,
    // or any interface of class 14 (Video)
    if (device.getDeviceClass() == UsbConstants.USB_CLASS_MISC && device.getDeviceSubclass() == 2) {
      return true;
    }

    // Check interfaces for video class
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
        return true;
      }
    }

    return false;
  }

  /**
   * Throws for every device id, including null, so callers always reach their error path.
   */
  public void connect(String deviceId) throws Exception {
    Log.w(TAG, "connect() called but AUSBC library not available");
    throw new Exception("Native UVC camera support not available. AUSBC library integration pending. Please use WebView camera mode.");
  }

  public void disconnect() {
    Log.d(TAG, "disconnect() called (stub)");
  }

  public void startPreview(int width, int height) throws Exception {
    Log.w(TAG, "startPreview() called but AUSBC library not available");
    throw new Exception("Native UVC preview not available. Please use WebView camera mode.");
  }

  public void stopPreview() {
    Log.d(TAG, "stopPreview() called (stub)");
  }

  /**
   * Throws before photoCallback is used, so neither of its methods is ever called.
   */
  public void capturePhoto(PhotoCallback photoCallback) throws Exception {
    Log.w(TAG, "capturePhoto() called but AUSBC library not available");
    throw new Exception("Native UVC capture not available. Please use WebView camera mode.");
  }

  /**
   * Returns a new empty object on each call, which reaches JavaScript as {}.
   */
  public JSObject getCapabilities() {
    JSObject caps = new JSObject();
    Log.d(TAG, "getCapabilities() called (stub - returning empty)");
    // Return empty capabilities when not available
    return caps;
  }

  /**
   * This and the other set* controls throw whatever the value or auto flag; the plugin turns the
   * message into a rejection.
   */
  public void setBrightness(int value) throws Exception {
    throw new Exception("UVC control not available without AUSBC library");
  }

  public void setContrast(int value) throws Exception {
    throw new Exception("UVC control not available without AUSBC library");
  }

  public void setExposure(int value, boolean auto) throws Exception {
    throw new Exception("UVC control not available without AUSBC library");
  }

  public void setWhiteBalance(int value, boolean auto) throws Exception {
    throw new Exception("UVC control not available without AUSBC library");
  }

  public void setFocus(int value, boolean auto) throws Exception {
    throw new Exception("UVC control not available without AUSBC library");
  }

  public void setZoom(int value) throws Exception {
    throw new Exception("UVC control not available without AUSBC library");
  }

  public void release() {
    Log.d(TAG, "release() called (stub)");
  }

  /**
   * Result channel for capturePhoto; the plugin resolves or rejects its pending call from these
   * methods.
   */
  public interface PhotoCallback {
    void onPhoto(byte[] data, int width, int height);
    void onError(String message);
  }
}
