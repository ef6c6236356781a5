/*
 * Launches MainActivity through Robolectric's full lifecycle and prints a one-line summary of what
 * came up. It asserts a WebView, the keep-screen-on flag, a shell listener named AixAndroid, a
 * WebViewClient declared inside MainActivity, and both plug-ins registered under their ids.
 */
package com.lorderio.cydelix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.cydelix.ledring.LedRingPlugin;
import com.cydelix.uvc.UVCCameraPlugin;
import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: launches MainActivity as the launcher would and prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launcherStartsTheKioskWithBothPlugins() {
    // Must run before the build: it sets the WebView package and clears the listener map that the
    // launch fills.
    ShadowWebViewHost.install();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge bridge = activity.getBridge();
    // Masks the single keep-screen-on bit out of the window flags.
    boolean screenOn = (activity.getWindow().getAttributes().flags
      & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    System.out.println("CydeLix started: bridge at " + bridge.getScheme() + "://" + bridge.getHost()
      + ", WebView " + bridge.getWebView().getUrl()
      + ", screen kept on " + screenOn
      + ", shell object " + ShadowWebViewHost.listeners.keySet()
      + ", frame guard " + bridge.getWebViewClient().getClass().getName()
      + ", plug-ins " + bridge.getPlugin("LedRing").getInstance().getClass().getSimpleName()
      + " and " + bridge.getPlugin("UVCCamera").getInstance().getClass().getSimpleName());
    assertNotNull(bridge.getWebView());
    assertTrue(screenOn);
    assertTrue(ShadowWebViewHost.listeners.containsKey("AixAndroid"));
    // Binary names of nested and anonymous classes append "$" to the outer class name, so this
    // holds only for a client class declared inside MainActivity.
    assertTrue(bridge.getWebViewClient().getClass().getName().startsWith(MainActivity.class.getName() + "$"));
    assertTrue(bridge.getPlugin("LedRing").getInstance() instanceof LedRingPlugin);
    assertTrue(bridge.getPlugin("UVCCamera").getInstance() instanceof UVCCameraPlugin);
  }
}
