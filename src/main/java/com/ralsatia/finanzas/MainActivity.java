/*
 * Hosts a packaged web app in a WebView that serves files from assets/www under a synthetic https
 * origin and answers every other request with an empty 403. A JavaScript bridge lets the page save
 * exports, trigger haptics, toggle a device-credential lock and ask for release checks, while the
 * chrome client handles the page's file picking; results go back to the page as CustomEvents
 * dispatched on window. Each started activity is told apart by its request code in
 * onActivityResult, and the save flow keeps its bytes in pendingBytes until the document picker
 * returns. The lock flags are driven by the lifecycle: onStop relocks, onPause and onResume cover
 * the content, and onResume starts one automatic credential prompt.
 */
package com.ralsatia.finanzas;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Hosts the packaged web app in a WebView, exposes the RalsatiaAndroid bridge and gates the
 * content behind the device credential when the lock is enabled.
 */
public final class MainActivity extends Activity {
  private static final String ORIGIN = "https://appassets.androidplatform.net";
  private static final String START_URL = ORIGIN + "/assets/www/index.html";
  /**
   * Request codes that let onActivityResult tell the three started activities apart.
   */
  private static final int PICK_JSON = 1101;
  private static final int SAVE_EXPORT = 1102;
  private static final int AUTH_DEVICE = 1103;
  private WebView webView;
  /**
   * Export payload held between saveText and the SAVE_EXPORT result; while it is non-null a second
   * export is refused.
   */
  private byte[] pendingBytes;
  private String pendingMime;
  /**
   * Callback of the page's pending file chooser; it is answered once, with null on cancel,
   * replacement or destroy.
   */
  private ValueCallback<Uri[]> fileChooser;
  /**
   * One background thread runs the network check off the UI thread; updateChecking stops a second
   * check from being queued while one is running.
   */
  private final java.util.concurrent.ExecutorService updateExecutor =
      java.util.concurrent.Executors.newSingleThreadExecutor();
  /**
   * Download link from the last check; it stays null unless a newer release was found, and
   * openUpdateDownload does nothing while it is null.
   */
  private Uri updateDownload;
  private boolean updateChecking;
  private TextView lockCover;
  /**
   * locked means the content currently needs authentication, lockEnabled is the stored preference;
   * lockEnabled is volatile because getDeviceLockState reads it from the bridge thread.
   */
  private boolean locked;
  private volatile boolean lockEnabled;
  /**
   * autoUnlock allows one automatic prompt on resume; authAction is 0 to only unlock, 1 to enable
   * or -1 to disable the lock once the credential succeeds.
   */
  private boolean autoUnlock = true;
  private boolean authenticating;
  private int authAction;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().setStatusBarColor(Color.rgb(17, 17, 17));
    getWindow().setNavigationBarColor(Color.WHITE);
    getWindow().getDecorView().setSystemUiVisibility(
        android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    webView = new WebView(this);
    webView.setBackgroundColor(Color.rgb(19, 19, 20));
    FrameLayout root = new FrameLayout(this);
    root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    lockCover = new TextView(this);
    lockCover.setTextColor(Color.WHITE);
    lockCover.setBackgroundColor(Color.rgb(19, 19, 20));
    lockCover.setGravity(Gravity.CENTER);
    lockCover.setTextSize(18);
    lockCover.setPadding(30, 30, 30, 30);
    lockCover.setText("RALSATIA\n\nToca para desbloquear");
    // A tap on the cover asks for the credential with action 0, which only unlocks.
    lockCover.setOnClickListener(view -> authenticate(0));
    root.addView(lockCover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // With the preference set, the app starts locked on every launch, so nothing is shown before
    // the first authentication.
    lockEnabled = getPreferences(MODE_PRIVATE).getBoolean("device_lock", false);
    locked = lockEnabled; setLockCover(locked);

    // JavaScript and DOM storage are on for the web app; file URLs, popups, mixed content and
    // remote debugging are off.
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    WebView.setWebContentsDebuggingEnabled(false);

    // The handler gets the path after /assets/; a null return (outside www/, containing .. or a
    // backslash, or an unlisted extension) leads to the 403 below. Example: /assets/www/app.js is
    // served as text/javascript, /assets/www/notes.txt is refused.
    WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", path -> {
          // android_asset is kept hidden; only packaged www/ files are exposed.
          if (!path.startsWith("www/") || path.contains("..") || path.contains("\\")) return null;
          String mime = null;
          if (path.endsWith(".mjs") || path.endsWith(".js")) mime = "text/javascript";
          else if (path.endsWith(".css")) mime = "text/css";
          else if (path.endsWith(".html")) mime = "text/html";
          else if (path.endsWith(".svg")) mime = "image/svg+xml";
          else if (path.endsWith(".png")) mime = "image/png";
          else if (path.endsWith(".ico")) mime = "image/x-icon";
          else if (path.endsWith(".webp")) mime = "image/webp";
          else if (path.endsWith(".json")) mime = "application/json";
          else if (path.endsWith(".webmanifest")) mime = "application/manifest+json";
          else return null;
          // A missing asset throws IOException and also ends in the 403.
          try { return new WebResourceResponse(mime, "UTF-8", getAssets().open(path)); }
          catch (IOException missing) { return null; }
        }).build();

    webView.setWebViewClient(new WebViewClient() {
      // Keep requests on the synthetic app origin and always on the packaged assets path.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri target = request.getUrl();
        String origin = target.getScheme() + "://" + target.getHost();
        // The port must be absent, so a URL naming port 443 explicitly is refused even though its
        // scheme and host match.
        if (ORIGIN.equals(origin) && target.getPort() == -1) {
          WebResourceResponse packaged = loader.shouldInterceptRequest(target);
          if (packaged != null) return packaged;
        }
        // An empty 403 is returned instead of null because null would let the WebView load the URL
        // itself.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
            java.util.Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation, so only START_URL can load in the main frame and
        // other links are dropped, not handed to another app.
        return !START_URL.equals(request.getUrl().toString());
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // A new request answers any unanswered earlier callback with null so that earlier page
        // request completes.
        if (fileChooser != null) fileChooser.onReceiveValue(null);
        fileChooser = callback;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType("application/json");
        picker.putExtra(Intent.EXTRA_MIME_TYPES,
            new String[] { "application/json", "text/plain", "application/octet-stream" });
        try { startActivityForResult(picker, PICK_JSON); }
        catch (ActivityNotFoundException missing) {
          fileChooser = null; callback.onReceiveValue(null);
          Toast.makeText(MainActivity.this, "No hay selector de archivos disponible",
              Toast.LENGTH_LONG).show();
        }
        // True tells the WebView the callback is handled here, even on the failure path where it
        // was already answered with null.
        return true;
      }
    });

    // The bridge is added before loadUrl so the page's scripts can see it.
    webView.addJavascriptInterface(new BackupBridge(), "RalsatiaAndroid");
    webView.loadUrl(START_URL);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // On success a pending enable or disable is stored, then the content is uncovered; on cancel
    // the cover is reset to lockEnabled, so with the lock on a cancelled prompt leaves the content
    // covered. autoUnlock is cleared either way so the following onResume does not prompt again.
    if (request == AUTH_DEVICE) {
      authenticating = false; autoUnlock = false;
      if (result == RESULT_OK) {
        if (authAction != 0) {
          lockEnabled = authAction == 1;
          getPreferences(MODE_PRIVATE).edit().putBoolean("device_lock", lockEnabled).apply();
        }
        locked = false; setLockCover(false); sendEvent("ralsatia:lock", lockState(""));
      } else { setLockCover(locked = lockEnabled); sendEvent("ralsatia:lock", lockState("Autenticación cancelada.")); }
      authAction = 0; return;
    }
    if (request == PICK_JSON) {
      // The field is cleared before answering so the callback is delivered once; a cancel or an
      // empty result answers null.
      ValueCallback<Uri[]> callback = fileChooser; fileChooser = null;
      if (callback != null) {
        Uri picked = result == RESULT_OK && data != null ? data.getData() : null;
        callback.onReceiveValue(picked == null ? null : new Uri[] { picked });
      }
      return;
    }
    // Bytes are written only if the user picked a destination; the finally block clears the
    // pending fields in every case so a new export can start.
    if (request != SAVE_EXPORT) return;
    String mime = pendingMime != null ? pendingMime : "application/json"; boolean saved = false;
    try {
      if (result == RESULT_OK && data != null && data.getData() != null && pendingBytes != null) {
        try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "w")) {
          if (output != null) { output.write(pendingBytes); output.flush(); saved = true; }
        }
      }
    } catch (Exception failed) {
      Toast.makeText(this, "No se pudo guardar el archivo: " + failed.getMessage(),
          Toast.LENGTH_LONG).show();
    } finally { pendingBytes = null; pendingMime = null; }
    // The page hears every export outcome, including cancel and write failure.
    notifyWebExport(saved, mime);
  }

  private KeyguardManager keyguard() { return (KeyguardManager) getSystemService(KEYGUARD_SERVICE); }
  /**
   * Builds the state the page reads: enabled, available (a secure screen lock exists) and message,
   * where an empty warning becomes setup advice if no secure lock is set; a thrown exception
   * leaves a partial object.
   */
  private JSONObject lockState(String warning) {
    JSONObject state = new JSONObject();
    try { state.put("enabled", lockEnabled);
      state.put("available", keyguard() != null && keyguard().isDeviceSecure());
      state.put("message", warning.isEmpty() && !keyguard().isDeviceSecure()
          ? "Configura primero un PIN, patrón o contraseña en Android." : warning);
    } catch (Exception ignored) {} return state;
  }
  private void sendEvent(String name, JSONObject data) {
    if (webView == null || isFinishing() || isDestroyed()) return;
    // The JSON text is quoted as a JavaScript string literal and parsed with JSON.parse in the
    // page, so data is never spliced in as code; for example {"enabled":true} becomes
    // "{\"enabled\":true}".
    String json = JSONObject.quote(data.toString());
    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name) +
        ",{detail:JSON.parse(" + json + ")}))", null);
  }
  private void setLockCover(boolean covered) {
    if (lockCover == null || webView == null) return;
    // FLAG_SECURE follows the preference, not the cover, so screenshots and the recents thumbnail
    // stay blocked while the lock is enabled even when unlocked.
    if (lockEnabled) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    lockCover.setVisibility(covered ? android.view.View.VISIBLE : android.view.View.GONE);
    // INVISIBLE rather than GONE keeps the WebView laid out with its page under the cover.
    webView.setVisibility(covered ? android.view.View.INVISIBLE : android.view.View.VISIBLE);
  }
  private void authenticate(int newMode) {
    // An unlock (mode 0) is ignored when already unlocked, while enable or disable (1 or -1)
    // proceed; authenticating stops overlapping prompts.
    if (authenticating || isFinishing() || newMode == 0 && !locked) return;
    KeyguardManager manager = keyguard(); if (manager == null || !manager.isDeviceSecure()) {
      sendEvent("ralsatia:lock", lockState("Configura un bloqueo de pantalla en Android.")); if (locked)
        lockCover.setText("RALSATIA\n\nConfigura un bloqueo de pantalla en Android y toca para reintentar.");
      return; }
    Intent intent = manager.createConfirmDeviceCredentialIntent("RALSATIA", "Confirma tu identidad para continuar");
    // The flags are set before launch; if the launch fails authenticating is reset so a later tap
    // can try again.
    if (intent == null) return; authenticating = true; autoUnlock = false; authAction = newMode;
    try { startActivityForResult(intent, AUTH_DEVICE); } catch (ActivityNotFoundException missing) {
      authenticating = false; sendEvent("ralsatia:lock", lockState("Autenticación no disponible.")); }
  }

  /**
   * While locked, the content is covered and one automatic prompt starts; after that only a tap on
   * the cover asks again.
   */
  @Override protected void onResume() { super.onResume(); if (lockEnabled && locked) { setLockCover(true);
    if (!authenticating && autoUnlock) { autoUnlock = false; authenticate(0); } } else setLockCover(false); }
  /**
   * The content is covered whenever the lock is enabled, even if unlocked; onResume uncovers it
   * again when not locked.
   */
  @Override protected void onPause() { if (lockEnabled) setLockCover(true); super.onPause(); }
  /**
   * Relocks and re-arms the automatic prompt, except while the credential screen itself has
   * stopped this activity.
   */
  @Override protected void onStop() { if (lockEnabled && !authenticating) { locked = true; autoUnlock = true; } super.onStop(); }

  private void checkRelease() {
    // An empty UPDATE_URL reports "unconfigured" without network access.
    if (updateChecking || isFinishing()) return;
    String channel = BuildConfig.UPDATE_URL;
    if (channel.isEmpty()) { sendEvent("ralsatia:update", ReleaseChannel.result("unconfigured",
        "Canal aún no configurado. Las actualizaciones se instalan manualmente.")); return; }
    updateChecking = true;
    updateExecutor.execute(() -> {
      ReleaseChannel.Result checked = ReleaseChannel.fetch(channel,
          BuildConfig.APPLICATION_ID, BuildConfig.VERSION_CODE);
      // The result is applied on the UI thread, so updateChecking and updateDownload only change
      // there.
      runOnUiThread(() -> {
        updateChecking = false; updateDownload = checked.download;
        sendEvent("ralsatia:update", checked.data);
      });
    });
  }

  private void notifyWebExport(boolean saved, String mime) {
    // The MIME type is reduced to one of two fixed strings before it goes into the generated
    // script.
    String type = "text/csv".equals(mime) ? "text/csv" : "application/json";
    String json = "{ok:" + (saved ? "true" : "false") + ",mime:'" + type + "'}";
    String js = "window.dispatchEvent(new CustomEvent('ralsatia:native-export', {detail:" + json + "}));";
    if (webView != null) webView.evaluateJavascript(js, null);
    if (saved) Toast.makeText(this, "Archivo guardado correctamente", Toast.LENGTH_SHORT).show();
  }

  /**
   * Back while locked closes the activity. Otherwise the page script closes the topmost dialog,
   * collapses the recent list or switches to home; only its 'exit' result finishes the activity,
   * and evaluateJavascript returns that as the JSON string "\"exit\"".
   */
  @Override public void onBackPressed() {
    if (locked) { finish(); return; }
    if (webView == null) { super.onBackPressed(); return; }
    // The WebView owns the custom dialog stack; close the topmost one first.
    webView.evaluateJavascript("(function(){let d=document.querySelector('dialog[open]');"
        + " if(d){if(window.ralsatiaCloseTopDialog){window.ralsatiaCloseTopDialog()}else{d.close()}return 'dialog'}"
        + " if(window.ralsatiaCollapseRecent && window.ralsatiaCollapseRecent())return 'home';"
        + " let b=document.querySelector('[data-view=home]');"
        + " if(b && b.getAttribute('aria-current')!=='page'){b.click();return 'home'}"
        + "return 'exit'})()", value -> {
          if ("\"exit\"".equals(value)) finish();
        });
  }

  @Override protected void onDestroy() {
    // Interrupts a running check, answers a pending chooser with null and removes the bridge
    // before the WebView is destroyed.
    updateExecutor.shutdownNow();
    if (fileChooser != null) { fileChooser.onReceiveValue(null); fileChooser = null; }
    if (webView != null) { webView.removeJavascriptInterface("RalsatiaAndroid"); webView.destroy();
      webView = null; }
    super.onDestroy();
  }

  /**
   * Bridge methods are called on a WebView background thread, so those that touch views or
   * activity state post to the UI thread; getUpdateConfigured and getDeviceLockState answer
   * directly.
   */
  public final class BackupBridge {
    @JavascriptInterface public boolean getUpdateConfigured() {
      return !BuildConfig.UPDATE_URL.isEmpty();
    }
    @JavascriptInterface public void checkForUpdate() { runOnUiThread(() -> checkRelease()); }
    @JavascriptInterface public void openUpdateDownload() {
      runOnUiThread(() -> {
        // The download link opens only while the content is unlocked.
        if (updateDownload == null || locked) return;
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, updateDownload)
              .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException missing) {
          Toast.makeText(MainActivity.this, "No hay navegador disponible",
              Toast.LENGTH_LONG).show();
        }
      });
    }
    @JavascriptInterface public String getDeviceLockState() { return lockState("").toString(); }
    @JavascriptInterface public void setDeviceLock(boolean enable) {
      // Acts only when the request changes the setting and the content is unlocked; the preference
      // is written only after the credential succeeds.
      runOnUiThread(() -> { if (enable != lockEnabled && !locked) authenticate(enable ? 1 : -1); });
    }
    @JavascriptInterface public void hapticFeedback(String type) {
      runOnUiThread(() -> {
        if (webView == null) return; int effect = HapticFeedbackConstants.KEYBOARD_TAP;
        // CONFIRM exists from API 30; other types and older systems get KEYBOARD_TAP.
        if ("success".equals(type) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
          effect = HapticFeedbackConstants.CONFIRM;
        webView.performHapticFeedback(effect);
      });
    }
    @JavascriptInterface public void saveText(String name, String text, String mime) {
      // The 20 MiB limit (20,971,520) is checked on characters, then on UTF-8 bytes: 12,000,000
      // copies of "é" pass the first check but encode to 24,000,000 bytes and fail the second.
      if (text == null || text.length() > 20 * 1024 * 1024) { runOnUiThread(() -> { Toast.makeText(
          MainActivity.this, "Archivo demasiado grande para exportar", Toast.LENGTH_LONG).show();
          notifyWebExport(false, mime); }); return; }
      // A null name becomes ralsatia.json; every character outside letters, digits, dot,
      // underscore and hyphen becomes "_", so "mis gastos/abril.csv" becomes
      // "mis_gastos_abril.csv".
      String safe = (name == null ? "ralsatia.json" : name).replaceAll("[^A-Za-z0-9._-]", "_");
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      if (bytes.length > 20 * 1024 * 1024) { runOnUiThread(() -> notifyWebExport(false, mime)); return; }
      String exportMime = "text/csv".equals(mime) ? "text/csv" : "application/json";
      runOnUiThread(() -> {
        // Checked on the UI thread, where pendingBytes is also set, so two quick calls cannot both
        // open a picker.
        if (pendingBytes != null) { Toast.makeText(MainActivity.this, "Termina primero la exportación anterior",
            Toast.LENGTH_SHORT).show(); return; }
        pendingBytes = bytes; pendingMime = exportMime;
        Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE); picker.setType(exportMime); picker.putExtra(Intent.EXTRA_TITLE, safe);
        try { startActivityForResult(picker, SAVE_EXPORT); }
        catch (ActivityNotFoundException missing) {
          // Without a picker the payload is dropped and the page is told the export failed.
          pendingBytes = null; pendingMime = null; Toast.makeText(MainActivity.this,
              "No hay administrador de archivos disponible", Toast.LENGTH_LONG).show(); notifyWebExport(false, exportMime);
        }
      });
    }
  }
}
