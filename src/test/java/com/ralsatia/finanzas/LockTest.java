/*
 * Checks MainActivity's device lock, haptics, Back key and shutdown under Robolectric. Helpers
 * read the state the tests assert on: the stored device_lock preference, whether the cover is
 * shown over an invisible WebView, and whether the window carries FLAG_SECURE. The lock is
 * switched through the bridge's setDeviceLock. Each change and each unlock goes through a
 * device-credential prompt that answerPrompt consumes and answers, so tests alternate bridge or
 * lifecycle calls with answerPrompt. secureDevice must run before a lock can be enabled; without
 * it the activity refuses and starts no prompt.
 */
package com.ralsatia.finanzas;

import static com.ralsatia.finanzas.StartTest.bridge;
import static com.ralsatia.finanzas.StartTest.lastScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 5, 7, 8 and 9: the device lock, haptics, the Back key and close. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
  /**
   * Makes the shadow KeyguardManager report a secure lock screen; without this the lock is
   * reported unavailable.
   */
  private static void secureDevice() {
    KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
    shadowOf(keyguard).setIsDeviceSecure(true);
  }

  private static boolean storedLock() {
    // Mode 0 is private; an absent key reads as false.
    return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).getBoolean("device_lock", false);
  }

  private static boolean covered(MainActivity activity) {
    // Child 1 of the root is the lock cover; covered means it is VISIBLE and the WebView is
    // INVISIBLE, both at once.
    return StartTest.root(activity).getChildAt(1).getVisibility() == View.VISIBLE
        && StartTest.findWebView(activity).getVisibility() == View.INVISIBLE;
  }

  private static boolean secureWindow(MainActivity activity) {
    // FLAG_SECURE keeps the window's content out of screenshots and recent-apps previews; it
    // should be set exactly while the lock is on.
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
  }

  /** The credential prompt the activity started, answered with the given result. */
  private static void answerPrompt(MainActivity activity, int result) {
    // Consumes the next started-for-result intent, so a test expecting no prompt must check for
    // null instead.
    Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
    // Accepts any action that begins with the confirm-credential action, with the actual action as
    // the failure message.
    assertTrue(prompt.getAction(), prompt.getAction().startsWith(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL));
    shadowOf(activity).receiveResult(prompt, result, null);
  }

  @Test public void lockTurnsOnWithTheDeviceCredential() throws Exception {
    secureDevice();
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    JSONObject state = new JSONObject(bridge(activity).getDeviceLockState());
    assertFalse(state.getBoolean("enabled"));
    assertTrue(state.getBoolean("available"));
    // Enabling is not stored until the credential prompt returns RESULT_OK.
    bridge(activity).setDeviceLock(true);
    answerPrompt(activity, Activity.RESULT_OK);
    assertTrue(storedLock());
    // The detail is JSON inside a JavaScript string, so its keys appear with escaped quotes in the
    // script.
    assertTrue(lastScript(activity).contains("ralsatia:lock") && lastScript(activity).contains("\\\"enabled\\\":true"));
    // Enabling leaves the current session uncovered; the fresh activity below is the one that
    // starts covered.
    assertFalse(covered(activity));
    assertTrue(secureWindow(activity));

    // A new activity reads the stored flag, starts covered with FLAG_SECURE, and has a prompt
    // already pending.
    MainActivity next = Robolectric.setupActivity(MainActivity.class);
    assertTrue(covered(next));
    assertTrue(secureWindow(next));
    answerPrompt(next, Activity.RESULT_OK);
    assertFalse(covered(next));
  }

  @Test public void lockBranches() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    JSONObject state = new JSONObject(bridge(activity).getDeviceLockState());
    // With no secure device the state is unavailable, and its message asks the user to set a PIN,
    // pattern or password first.
    assertFalse(state.getBoolean("available"));
    assertEquals("Configura primero un PIN, patrón o contraseña en Android.", state.getString("message"));
    bridge(activity).setDeviceLock(true);
    assertNull("no prompt without a secure lock", shadowOf(activity).getNextStartedActivityForResult());
    // The refusal is reported to the page by script instead of a prompt.
    assertTrue(lastScript(activity).contains("Configura un bloqueo de pantalla en Android."));

    secureDevice();
    bridge(activity).setDeviceLock(true);
    // A cancelled prompt changes nothing: the preference stays false, and neither the cover nor
    // FLAG_SECURE is applied.
    answerPrompt(activity, Activity.RESULT_CANCELED);
    assertFalse("cancel keeps the old state", storedLock());
    assertFalse(covered(activity));
    assertFalse(secureWindow(activity));

    // A controller lets the test walk the same activity through pause, stop and resume by hand.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    bridge(activity).setDeviceLock(true);
    answerPrompt(activity, Activity.RESULT_OK);
    controller.pause();
    assertTrue("pause covers", covered(activity));
    // After a full stop and resume the cover is still up and a prompt is pending, which is
    // answered below with a cancel.
    controller.stop().restart().start().resume();
    assertTrue("stop relocks", covered(activity));
    answerPrompt(activity, Activity.RESULT_CANCELED);
    // After a cancelled prompt, pausing and resuming again starts no second prompt and leaves the
    // cover up.
    controller.pause().resume();
    assertNull("resume prompts once", shadowOf(activity).getNextStartedActivityForResult());
    assertTrue(covered(activity));
    // Tapping the cover is what asks for the credential again.
    StartTest.root(activity).getChildAt(1).performClick();
    answerPrompt(activity, Activity.RESULT_OK);
    assertFalse(covered(activity));

    // Turning the lock off also needs the credential; once it is confirmed, the preference and
    // FLAG_SECURE are cleared and a later stop no longer covers.
    bridge(activity).setDeviceLock(false);
    answerPrompt(activity, Activity.RESULT_OK);
    assertFalse(storedLock());
    assertFalse(secureWindow(activity));
    controller.pause().stop().restart().start().resume();
    assertFalse(covered(activity));
  }

  @Test public void hapticsConfirmSuccess() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    WebView web = StartTest.findWebView(activity);
    // "success" maps to CONFIRM, while "error" gives KEYBOARD_TAP.
    bridge(activity).hapticFeedback("success");
    assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(web).lastHapticFeedbackPerformed());
    bridge(activity).hapticFeedback("error");
    assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(web).lastHapticFeedbackPerformed());
  }

  @Test public void backAsksThePageAndExitsOnlyOnItsAnswer() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    WebView web = StartTest.findWebView(activity);
    // Back asks the page by script and acts on the JSON-encoded answer it returns, hence the inner
    // quotes; "dialog" and "home" keep the activity open.
    for (String answer : new String[] {"\"dialog\"", "\"home\""}) {
      activity.onBackPressed();
      shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
      assertFalse(answer, activity.isFinishing());
    }
    activity.onBackPressed();
    // The script sent to the page checks for an open dialog element.
    assertTrue(lastScript(activity).contains("dialog[open]"));
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
    assertTrue(activity.isFinishing());

    // commit() writes synchronously, so the next activity already sees the lock as on when it is
    // created.
    RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
        .putBoolean("device_lock", true).commit();
    MainActivity locked = Robolectric.setupActivity(MainActivity.class);
    String before = lastScript(locked);
    // While the lock is on, Back evaluates no script and finishes the activity directly.
    locked.onBackPressed();
    assertEquals("nothing is asked of the page", before, lastScript(locked));
    assertTrue(locked.isFinishing());
  }

  @Test public void closeAnswersThePageAndRemovesTheBridge() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    WebView web = StartTest.findWebView(controller.get());
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> page = answers::add;
    // Leaves a chooser request open, so shutdown has something to answer.
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null);
    // Destroying must answer the open request with null, remove the RalsatiaAndroid interface and
    // destroy the WebView.
    controller.pause().stop().destroy();
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
    assertNull(shadowOf(web).getJavascriptInterface("RalsatiaAndroid"));
    assertTrue(shadowOf(web).wasDestroyCalled());
  }
}
