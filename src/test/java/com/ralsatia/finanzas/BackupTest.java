/*
 * Drives MainActivity's backup paths under Robolectric. Exports go through the bridge's saveText,
 * which must start a create-document request, and imports go through the WebView chrome client's
 * file chooser, which must start an open-document request. Each test takes the launched intent
 * with picker(), plays back a result with receiveResult, and then checks what reached the written
 * stream, the page callback, the last evaluated script or the latest toast. The answers list
 * records every value handed to the page callback in order, so its size and null entries show how
 * often and how the page was answered.
 */
package com.ralsatia.finanzas;

import static com.ralsatia.finanzas.StartTest.lastScript;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: a backup in through the page's file chooser, and out through saveText. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
  private MainActivity activity;
  private WebView web;
  private MainActivity.BackupBridge bridge;
  /**
   * Each Uri array the activity hands back through page lands here; a null entry is an answer with
   * no document.
   */
  private final List<Uri[]> answers = new ArrayList<>();
  private final ValueCallback<Uri[]> page = answers::add;

  @Before public void start() {
    activity = Robolectric.setupActivity(MainActivity.class);
    web = StartTest.findWebView(activity);
    bridge = StartTest.bridge(activity);
  }

  /**
   * Pops the next activity started for a result, so each call consumes exactly one pending
   * request.
   */
  private Intent picker() { return shadowOf(activity).getNextStartedActivityForResult().intent; }

  @Test public void exportWritesTheChosenDocument() {
    // A quoted field holding a comma and a non-ASCII letter, so the byte comparison below also
    // proves the text is written unchanged as UTF-8.
    String text = "fecha,concepto,importe\r\n2026-12-16,\"Café, solo\",-2.5\r\n";
    bridge.saveText("mis gastos.csv", text, "text/csv");
    Intent save = picker();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
    assertEquals("text/csv", save.getType());
    // The suggested title has its space replaced by an underscore.
    assertEquals("mis_gastos.csv", save.getStringExtra(Intent.EXTRA_TITLE));
    Uri document = Uri.parse("content://documents/mis_gastos.csv");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Writes to this content Uri go into an in-memory stream, so the bytes can be compared after
    // the result arrives.
    shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
    shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(document));
    assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), written.toByteArray());
    // The outcome reaches the page as a 'ralsatia:native-export' event whose detail carries ok and
    // the MIME type.
    assertTrue(lastScript(activity), lastScript(activity).contains("'ralsatia:native-export', {detail:{ok:true,mime:'text/csv'}}"));
    assertEquals("Archivo guardado correctamente", ShadowToast.getTextOfLatestToast());
  }

  @Test public void exportRefusals() {
    bridge.saveText("ralsatia.json", "{}", "application/json");
    Intent save = picker();
    assertEquals("application/json", save.getType());
    bridge.saveText("otra.json", "{}", "application/json");
    // While the first create-document request is still open, a second saveText starts nothing.
    assertNull("a second export waits for the first", shadowOf(activity).getNextStartedActivityForResult());
    // Cancelling answers the page with ok:false and the pending request's MIME type.
    shadowOf(activity).receiveResult(save, Activity.RESULT_CANCELED, null);
    assertTrue(lastScript(activity).contains("{ok:false,mime:'application/json'}"));

    bridge.saveText("ralsatia.csv", "a", "text/csv");
    save = picker();
    Uri broken = Uri.parse("content://documents/roto.csv");
    // Every write throws, so the export hits an IOException and must report ok:false instead of
    // success.
    shadowOf(activity.getContentResolver()).registerOutputStream(broken, new OutputStream() {
      @Override public void write(int b) throws IOException { throw new IOException("disco lleno"); }
    });
    shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(broken));
    assertTrue(lastScript(activity).contains("{ok:false,mime:'text/csv'}"));

    // 20 × 1024 × 1024 + 1 = 20,971,521 one-byte characters: this is refused before any picker
    // starts, and only a toast is shown.
    bridge.saveText("grande.json", "x".repeat(20 * 1024 * 1024 + 1), "application/json");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertEquals("Archivo demasiado grande para exportar", ShadowToast.getTextOfLatestToast());
  }

  @Test public void importHandsThePickedDocumentToThePage() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    // true tells the WebView the activity has taken the request; the chooser params are null here.
    assertTrue(chrome.onShowFileChooser(web, page, null));
    Intent open = picker();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
    assertEquals("application/json", open.getType());
    Uri backup = Uri.parse("content://documents/ralsatia.json");
    shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(backup));
    assertEquals(1, answers.size());
    assertArrayEquals(new Uri[] {backup}, answers.get(0));
  }

  @Test public void importRefusals() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    chrome.onShowFileChooser(web, page, null);
    picker();
    // A second chooser request while one is open makes the activity answer the earlier callback
    // with null, which is why one answer exists before any result.
    chrome.onShowFileChooser(web, page, null);
    assertEquals(1, answers.size());
    assertNull("an earlier request is answered null", answers.get(0));
    // picker() now takes the second request's intent; cancelling it answers that callback with
    // null.
    shadowOf(activity).receiveResult(picker(), Activity.RESULT_CANCELED, null);
    assertEquals(2, answers.size());
    assertNull("cancel answers null", answers.get(1));

    // With checkActivities on, Robolectric refuses to start intents no installed activity handles,
    // so the open-document intent cannot start.
    shadowOf(activity.getApplication()).checkActivities(true);
    // The request is still claimed, but it is answered null at once and a toast is shown.
    assertTrue(chrome.onShowFileChooser(web, page, null));
    assertEquals(3, answers.size());
    assertNull("no picker app answers null", answers.get(2));
    assertEquals("No hay selector de archivos disponible", ShadowToast.getTextOfLatestToast());
  }
}
