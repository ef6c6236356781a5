/*
 * Test-side stand-in for the parts of Android System WebView (a host, not rebuilt) that
 * Robolectric's WebView lacks: an installed WebView package, a service worker controller that
 * takes the client Capacitor sets, and web message listeners: the feature check says yes, and each
 * listener is kept under its object name so a test can post messages as the page would.
 */
package com.lorderio.cydelix;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public class ShadowWebViewHost {
  public static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();

  /** Before a launch: a current WebView package new enough for Capacitor, and no listeners yet. */
  public static void install() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.43";
    ShadowWebView.setCurrentWebViewPackage(webView);
    listeners.clear();
  }

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    public static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Implements(WebViewFeature.class)
  public static class Feature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
  }

  @Implements(WebViewCompat.class)
  public static class Compat {
    @Implementation
    public static void addWebMessageListener(WebView webView, String jsObjectName,
        Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
      listeners.put(jsObjectName, listener);
    }
  }
}
