/*
 * Checks how MainActivity starts and which requests its WebView client lets through, and holds the
 * helpers the other test classes share. The helpers walk from the content view to a root group
 * whose child 0 is the WebView and child 1 the lock cover, fetch the bridge registered as
 * RalsatiaAndroid, and read the last script the WebView evaluated. request builds a minimal
 * main-frame GET, so the client's shouldInterceptRequest and shouldOverrideUrlLoading can be
 * called directly.
 */
package com.ralsatia.finanzas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the start, and the packaged files alone. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  /**
   * The packaged start page on the WebView's asset host; the client must serve it from the
   * www/index.html asset.
   */
  static final String START_URL = "https://appassets.androidplatform.net/assets/www/index.html";

  /** The activity's root: the WebView, then the lock cover above it. */
  static ViewGroup root(MainActivity activity) {
    // Child 0 of the content frame is the layout the activity set; if that nesting changes, every
    // helper here breaks.
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static WebView findWebView(MainActivity activity) { return (WebView) root(activity).getChildAt(0); }

  /** The bridge as the activity registered it on its WebView. */
  static MainActivity.BackupBridge bridge(MainActivity activity) {
    // Cast to BackupBridge, so tests call its methods directly as the page would, with no script
    // round trip.
    return (MainActivity.BackupBridge) shadowOf(findWebView(activity)).getJavascriptInterface("RalsatiaAndroid");
  }

  static String lastScript(MainActivity activity) {
    // Only the most recent script is kept, so callers read it right after the action that should
    // produce it.
    return shadowOf(findWebView(activity)).getLastEvaluatedJavascript();
  }

  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  @Test public void startShowsThePackagedPage() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    WebView web = findWebView(activity);
    assertEquals(START_URL, shadowOf(web).getLastLoadedUrl());
    assertNotNull(shadowOf(web).getJavascriptInterface("RalsatiaAndroid"));
    assertEquals(Color.rgb(17, 17, 17), activity.getWindow().getStatusBarColor());
    assertEquals(View.VISIBLE, web.getVisibility());
    // With no lock stored, the cover starts GONE.
    assertEquals(View.GONE, root(activity).getChildAt(1).getVisibility());
    WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(START_URL));
    // A response made without a status keeps 0 here; the WebView serves it as 200.
    assertNotEquals(403, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    byte[] packaged;
    try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("www/index.html")) {
      packaged = in.readAllBytes();
    }
    assertTrue(packaged.length > 0);
    // The served bytes must equal the asset file byte for byte.
    assertArrayEquals(packaged, page.getData().readAllBytes());
  }

  @Test public void onlyPackagedFilesAreServed() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    WebView web = findWebView(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    String base = "https://appassets.androidplatform.net/assets/";
    // Each URL breaks one rule: a missing file, a .. segment, an .exe extension, a file outside
    // www, a backslash separator, another host, an explicit port (even 443), or plain http.
    for (String url : new String[] {base + "www/missing.html", base + "www/../www/index.html",
        base + "www/index.exe", base + "index.html", base + "www\\index.html",
        "https://example.com/assets/www/index.html", "https://appassets.androidplatform.net:443/assets/www/index.html",
        "http://appassets.androidplatform.net/assets/www/index.html"}) {
      assertEquals(url, 403, client.shouldInterceptRequest(web, request(url)).getStatusCode());
    }
    // The start URL stays in the WebView (false), while another host is overridden (true), so the
    // WebView does not load it.
    assertFalse(client.shouldOverrideUrlLoading(web, request(START_URL)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")));
  }
}
