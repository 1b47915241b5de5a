/*
 * Exercises the update check both through MainActivity's bridge and through ReleaseChannel.fetch
 * directly, against a local HTTPS server set up for each test. serve builds a TLS context from the
 * PKCS12 file, installs it as HttpsURLConnection's default socket factory so the test certificate
 * is trusted, and serves /version.json with whatever status and manifest were last set. check
 * triggers the bridge, pumps the main looper until a new 'ralsatia:update' script appears, and
 * decodes its detail. manifestRules feeds fetch one bad manifest at a time and expects 'error'
 * with no download.
 */
package com.ralsatia.finanzas;

import static com.ralsatia.finanzas.StartTest.bridge;
import static com.ralsatia.finanzas.StartTest.lastScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 6: the update check. updates.example is this machine (src/test/resources/hosts), where each
 * test serves its own manifest over HTTPS on port 443 with the certificate in updates.p12.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private static final char[] PASSWORD = "ralsatia".toCharArray();
  private HttpsServer server;
  /**
   * volatile because the server's handler thread reads these fields while the test thread sets
   * them.
   */
  private volatile int status;
  private volatile byte[] manifest;

  @Before public void serve() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = UpdateTest.class.getResourceAsStream("/updates.p12")) { keys.load(in, PASSWORD); }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD);
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The same key store serves as the trust store, so the client trusts the certificate held in
    // updates.p12.
    trust.init(keys);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/version.json", exchange -> {
      // The status and body are read at request time, so a test can change them between fetches.
      exchange.sendResponseHeaders(status, manifest.length);
      exchange.getResponseBody().write(manifest);
      exchange.close();
    });
    server.start();
  }

  @After public void stop() {
    // The null guard and reset let a test's own stop() and the @After run both call this without
    // stopping the server twice.
    if (server != null) server.stop(0);
    server = null;
  }

  private static JSONObject release() throws Exception {
    // A manifest that passes every rule: this application's id, schema 1, versionCode 133, which
    // the tests treat as newer than the installed build while 132 is not, and a relative .apk
    // path. Tests derive bad variants by overwriting one field.
    return new JSONObject().put("applicationId", "com.ralsatia.finanzas").put("schema", 1)
        .put("versionCode", 133).put("versionName", "1.3.3").put("notes", "Mejoras")
        .put("apkUrl", "descargas/ralsatia-1.3.3.apk");
  }

  private void publish(JSONObject release) {
    status = 200;
    manifest = release.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static ReleaseChannel.Result fetch() {
    return ReleaseChannel.fetch(BuildConfig.UPDATE_URL, BuildConfig.APPLICATION_ID, BuildConfig.VERSION_CODE);
  }

  /** Asks the activity for a check and returns the detail of the 'ralsatia:update' it sends. */
  private static JSONObject check(MainActivity activity) throws Exception {
    String before = lastScript(activity);
    bridge(activity).checkForUpdate();
    // Polls for up to 15 s, idling the main looper every 20 ms so results posted to the main
    // thread are delivered.
    for (long deadline = System.currentTimeMillis() + 15000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
      ShadowLooper.idleMainLooper();
      String script = lastScript(activity);
      // != compares references, so a newly built script counts as new even if its text repeats the
      // previous one.
      if (script != before && script.contains("ralsatia:update")) {
        // 11 is the length of "JSON.parse(", and the argument ends before the last ")})"; for
        // example, JSON.parse("{\"status\":…}") yields the quoted literal.
        String literal = script.substring(script.indexOf("JSON.parse(") + 11, script.lastIndexOf(")})"));
        // JSONTokener turns the quoted literal back into its string, which is then parsed as the
        // detail object.
        return new JSONObject((String) new JSONTokener(literal).nextValue());
      }
    }
    throw new AssertionError("no ralsatia:update event");
  }

  @Test public void updateCheckThroughTheActivity() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    assertTrue(bridge(activity).getUpdateConfigured());
    publish(release());
    JSONObject update = check(activity);
    assertEquals("available", update.getString("status"));
    assertEquals("1.3.3", update.getString("version"));
    assertEquals("Mejoras", update.getString("notes"));
    // The download intent carries the relative apkUrl resolved against the update server's https
    // base.
    bridge(activity).openUpdateDownload();
    Intent download = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, download.getAction());
    assertTrue(download.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals("https://updates.example/descargas/ralsatia-1.3.3.apk", download.getDataString());

    publish(release().put("versionCode", 132));
    assertEquals("current", check(activity).getString("status"));
    // With the server stopped the connection fails, and the check reports 'error'.
    stop();
    assertEquals("error", check(activity).getString("status"));
  }

  @Test public void downloadNeverWhileLocked() throws Exception {
    // With the lock stored on, a check still reports 'available', but openUpdateDownload starts no
    // activity.
    RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
        .putBoolean("device_lock", true).commit();
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    publish(release());
    assertEquals("available", check(activity).getString("status"));
    bridge(activity).openUpdateDownload();
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void manifestRules() throws Exception {
    // Each variant breaks one rule: another applicationId, schema 2, a two-part versionName,
    // versionCode 0, an apk on another host, on a non-default port or over http, a non-.apk file,
    // or 65536 characters of notes.
    JSONObject[] refused = {
      release().put("applicationId", "com.otra.app"), release().put("schema", 2),
      release().put("versionName", "1.3"), release().put("versionCode", 0),
      release().put("apkUrl", "https://otro.example/ralsatia.apk"),
      release().put("apkUrl", "https://updates.example:8443/ralsatia.apk"),
      release().put("apkUrl", "http://updates.example/ralsatia.apk"),
      release().put("apkUrl", "descargas/ralsatia.zip"),
      release().put("notes", "n".repeat(65536)),
    };
    for (JSONObject release : refused) {
      publish(release);
      ReleaseChannel.Result result = fetch();
      assertEquals(release.toString(), "error", result.data.getString("status"));
      // A refused manifest leaves no download behind.
      assertNull(result.download);
    }
    publish(release());
    // A valid body served with status 404 is still an error.
    status = 404;
    assertEquals("error", fetch().data.getString("status"));

    // 2500 characters of notes are accepted but cut to 2000, while 65536 characters above were
    // refused outright.
    publish(release().put("notes", "n".repeat(2500)));
    ReleaseChannel.Result available = fetch();
    assertEquals("available", available.data.getString("status"));
    assertEquals(2000, available.data.getString("notes").length());
  }
}
