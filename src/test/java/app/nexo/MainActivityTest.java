/*
 * Exercises the launcher activity on Robolectric through the WebView it builds. Each test starts a
 * fresh activity in launch(), then calls the WebViewClient, WebChromeClient and bridge object that
 * the activity registered, and checks shadows for loaded pages, started intents, permission
 * requests and content-resolver inserts and deletes. Small hand-written request, permission,
 * chooser-parameter and callback classes feed those callbacks directly. System answers, such as
 * permission dialogs and chooser results, are delivered by hand through receiveResult or
 * onActivityResult, so each step can be checked before the next one is triggered. The class-level
 * ShadowFileChooserParams lets the activity turn chooser results into URI arrays.
 */
package app.nexo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class MainActivityTest {
  /**
   * Video comes before audio, and the held-permissions case expects the grant to match this exact
   * array and order.
   */
  static final String[] BOTH = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};

  /**
   * These fields are rebuilt before every test by launch(), so no state carries from one test to
   * the next.
   */
  ActivityController<MainActivity> controller;
  MainActivity a;
  ShadowWebView web;
  ShadowActivity activity;
  ShadowContentResolver resolver;

  /**
   * setup() runs the activity through its start-up lifecycle, so the WebView and its clients
   * already exist when the shadows are taken. A recreated activity needs its own shadow, as the
   * recreation test does.
   */
  @Before public void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    a = controller.get();
    web = shadowOf(a.web);
    activity = shadowOf(a);
    resolver = shadowOf(a.getContentResolver());
  }

  /**
   * Only the URL and the main-frame flag vary between calls. Every request is a GET with a
   * gesture, no redirect and no headers.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** A page's camera and microphone request; answer holds what it was granted, or null on deny. */
  static class Perm extends PermissionRequest {
    /**
     * answer starts as a non-null marker, so a later null proves deny() ran rather than no answer
     * at all.
     */
    final String origin; final String[] resources; String[] answer = {"unanswered"};
    Perm(String origin, String... resources) { this.origin = origin; this.resources = resources; }
    public Uri getOrigin() { return Uri.parse(origin); }
    public String[] getResources() { return resources; }
    public void grant(String[] r) { answer = r; }
    public void deny() { answer = null; }
  }

  /**
   * With capture false the activity is expected to show a chooser. With capture true it is
   * expected to go straight to the camera. createIntent supplies the gallery intent used inside
   * the chooser.
   */
  static class Params extends WebChromeClient.FileChooserParams {
    final boolean capture;
    Params(boolean capture) { this.capture = capture; }
    public int getMode() { return MODE_OPEN_MULTIPLE; }
    public String[] getAcceptTypes() { return new String[] {"image/*"}; }
    public boolean isCaptureEnabled() { return capture; }
    public CharSequence getTitle() { return null; }
    public String getFilenameHint() { return null; }
    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
  }

  /**
   * called separates a null result delivered to the page from a callback that never fired.
   */
  static class Cb implements ValueCallback<Uri[]> {
    boolean called; Uri[] value;
    public void onReceiveValue(Uri[] v) { called = true; value = v; }
  }

  /** The system's permission dialog closes, with the given permissions granted. */
  void answerSystem(String... granted) {
    // The grant is set before the result arrives, so the activity sees the new permission state
    // when it handles the answer. Taking the started request also removes it from the queue.
    shadowOf(a.getApplication()).grantPermissions(granted);
    activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
  }

  @Test public void launchLoadsAppUrlWithUserAgentAndBridge() {
    assertEquals(a.getString(R.string.app_url), web.getLastLoadedUrl());
    // The leading space shows the token is appended to the existing user agent rather than
    // replacing it.
    assertTrue(a.web.getSettings().getUserAgentString().endsWith(" NexoAndroid/1.0.3"));
    assertNotNull(web.getJavascriptInterface("NexoAndroid"));
  }

  /**
   * Returning false lets the WebView load the URL itself. This covers the app's hosts, its
   * subdomains, and data: and about: URLs. Returning true hands the URL to the system as
   * ACTION_VIEW with the same URI. getNextStartedActivity pops the intent, so each loop pass
   * checks its own intent.
   */
  @Test public void linksOfOwnHostsStayAndOthersGoOut() {
    WebViewClient c = web.getWebViewClient();
    for (String url : new String[] {"https://app.store.example/x", "https://legacy.store.example/",
        "https://store.example/", "data:text/plain,hi", "about:blank"}) {
      assertFalse(url, c.shouldOverrideUrlLoading(a.web, request(url, true)));
    }
    for (String url : new String[] {"https://other.example/p", "mailto:a@b.example"}) {
      assertTrue(url, c.shouldOverrideUrlLoading(a.web, request(url, true)));
      Intent out = activity.getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, out.getAction());
      assertEquals(Uri.parse(url), out.getData());
    }
  }

  @Test public void mainFrameErrorShowsOfflinePageOnceIn1500Ms() {
    WebViewClient c = web.getWebViewClient();
    // A failed sub-resource, such as an image, must not replace the page.
    c.onReceivedError(a.web, request("https://app.store.example/img.png", false), null);
    assertNull(web.getLastLoadDataWithBaseURL());

    // A main-frame failure loads inline HTML with the app URL as its base. The page must contain
    // the app name, both strings and a script that reloads the app URL.
    c.onReceivedError(a.web, request("https://app.store.example/", true), null);
    ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
    assertEquals(a.getString(R.string.app_url), page.baseUrl);
    for (String part : new String[] {a.getString(R.string.app_name), a.getString(R.string.vurgu1),
        a.getString(R.string.vurgu2), "location.href='" + a.getString(R.string.app_url) + "'"}) {
      assertTrue(part, page.data.contains(part));
    }

    // Throttle trace: an error at t=0 loads the page, and a second error at t=0 leaves the same
    // object in place, so nothing was reloaded. After the main looper advances 1500 ms, a third
    // error loads a new page.
    c.onReceivedError(a.web, request("https://app.store.example/", true), null);
    assertSame(page, web.getLastLoadDataWithBaseURL());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    c.onReceivedError(a.web, request("https://app.store.example/", true), null);
    assertNotSame(page, web.getLastLoadDataWithBaseURL());
  }

  @Test public void cameraAndMicrophoneFollowSystemPermissions() {
    WebChromeClient c = web.getWebChromeClient();
    // A foreign origin is denied at once, without asking the system.
    Perm foreign = new Perm("https://other.example", BOTH);
    c.onPermissionRequest(foreign);
    assertNull(foreign.answer);

    // With nothing granted, the activity asks for CAMERA and RECORD_AUDIO under REQ_PERM. An
    // answer granting nothing turns into deny().
    Perm refused = new Perm("https://app.store.example", BOTH);
    c.onPermissionRequest(refused);
    ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
    assertEquals(MainActivity.REQ_PERM, asked.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
    answerSystem();
    assertNull(refused.answer);

    Perm partly = new Perm("https://app.store.example", BOTH);
    c.onPermissionRequest(partly);
    // Camera alone maps to RESOURCE_VIDEO_CAPTURE only, so the page gets a partial grant.
    answerSystem(Manifest.permission.CAMERA);
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, partly.answer);

    // CAMERA is still granted from the step above, so adding RECORD_AUDIO means both are held. The
    // page is then granted at once, and the unchanged last request proves the system was not asked
    // again.
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ShadowActivity.PermissionsRequest last = activity.getLastRequestedPermission();
    Perm held = new Perm("https://app.store.example", BOTH);
    c.onPermissionRequest(held);
    assertArrayEquals(BOTH, held.answer);
    assertSame(last, activity.getLastRequestedPermission());
  }

  /**
   * With a camera present, the chooser is expected to first insert a MediaStore row for the photo.
   * The row is named nexo_ plus digits with a .jpg extension and sits under Pictures/Nexo. The
   * chooser then offers an ACTION_IMAGE_CAPTURE intent writing to that row.
   */
  @Test public void imageChooserOffersCameraAndCancelDeletesItsRow() {
    shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    Cb cb = new Cb();
    assertTrue(web.getWebChromeClient().onShowFileChooser(a.web, cb, new Params(false)));

    ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
    assertTrue(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("nexo_\\d+\\.jpg"));
    assertEquals("Pictures/Nexo", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    Intent chooser = activity.getNextStartedActivityForResult().intent;
    Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    assertEquals(a.cameraUri, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

    // Cancelling delivers null to the page and deletes the unused row.
    a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_CANCELED, null);
    assertTrue(cb.called);
    assertNull(cb.value);
    assertEquals(a.cameraUri, resolver.getDeletedUris().get(0));
  }

  /** The system refuses to start the camera for an app whose declared CAMERA is not granted. */
  @Implements(Instrumentation.class)
  public static class CameraNeedsPermission extends ShadowInstrumentation {
    /**
     * Capture intents throw SecurityException while CAMERA is not granted. Every other start
     * passes to the default shadow.
     */
    @Implementation @Override protected Instrumentation.ActivityResult execStartActivity(Context who,
        IBinder thread, IBinder token, Activity target, Intent intent, int code, Bundle options) {
      if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())
          && who.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        throw new SecurityException("Permission Denial: " + intent + " with revoked permission CAMERA");
      return super.execStartActivity(who, thread, token, target, intent, code, options);
    }
  }

  @Test @Config(shadows = CameraNeedsPermission.class)
  public void captureStartsCameraOnceGrantedAndReturnsItsRow() {
    shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    Cb refused = new Cb();
    assertFalse(web.getWebChromeClient().onShowFileChooser(a.web, refused, new Params(true)));
    assertTrue(refused.called);
    assertNull(refused.value);
    assertEquals(List.of(a.cameraUri), resolver.getDeletedUris());

    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    Cb cb = new Cb();
    web.getWebChromeClient().onShowFileChooser(a.web, cb, new Params(true));
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, activity.getNextStartedActivityForResult().intent.getAction());
    // A RESULT_OK with no data still returns the camera row's URI. Data naming that URI gives the
    // same result. The delete count stays at 1, so neither successful capture removed its row.
    a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {a.cameraUri}, cb.value);

    Cb inData = new Cb();
    web.getWebChromeClient().onShowFileChooser(a.web, inData, new Params(true));
    a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_OK, new Intent().setData(a.cameraUri));
    assertArrayEquals(new Uri[] {a.cameraUri}, inData.value);
    assertEquals(1, resolver.getDeletedUris().size());
  }

  @Test public void secondChooserEndsFirstAndGalleryPickReturnsAllUrisAndDeletesCameraRow() {
    shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    Cb first = new Cb(), second = new Cb();
    web.getWebChromeClient().onShowFileChooser(a.web, first, new Params(false));
    // Opening a second chooser ends the first with null, so only one callback is pending at a
    // time.
    web.getWebChromeClient().onShowFileChooser(a.web, second, new Params(false));
    assertTrue(first.called);
    assertNull(first.value);

    Uri x = Uri.parse("content://media/1"), y = Uri.parse("content://media/2");
    ClipData clip = ClipData.newRawUri("", x);
    clip.addItem(new ClipData.Item(y));
    Intent picked = new Intent();
    picked.setClipData(clip);
    // Two clip items come back in order as [x, y]. Because the gallery was used, the camera row is
    // deleted. The deleted list holds exactly one entry, equal to the current cameraUri.
    a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_OK, picked);
    assertArrayEquals(new Uri[] {x, y}, second.value);
    assertEquals(List.of(a.cameraUri), resolver.getDeletedUris());
  }

  @Test public void backClosesPanelThenGoesBackThenLeaves() {
    // Each back press runs a script, and its answer decides the step. "1" means the page handled
    // it, so the task stays. "0" with history calls goBack once. "0" without history moves the
    // task to the back.
    a.onBackPressed();
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertFalse(activity.isTaskMovedToBack());

    web.setCanGoBack(true);
    a.onBackPressed();
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    assertEquals(1, web.getGoBackInvocations());

    web.setCanGoBack(false);
    a.onBackPressed();
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    assertTrue(activity.isTaskMovedToBack());
  }

  @Test public void pauseResumeReachWebViewAndRecreationRestoresIt() {
    // Both lifecycle calls must reach the WebView.
    controller.pause().resume();
    assertTrue(web.wasOnPauseCalled());
    assertTrue(web.wasOnResumeCalled());

    // After recreation, the new WebView's last load is the pushed history entry rather than the
    // app URL, which shows state was restored.
    web.pushEntryToHistory("https://app.store.example/page");
    MainActivity again = controller.recreate().get();
    assertEquals("https://app.store.example/page", shadowOf(again.web).getLastLoadedUrl());
  }

  @Test public void bridgeTellsVersion() {
    // The bridge version matches the user agent suffix above.
    assertEquals("1.0.3", ((MainActivity.Bridge) web.getJavascriptInterface("NexoAndroid")).surum());
  }

  @Test public void bridgeSavesAppPageFileToDownloads() {
    MainActivity.Bridge bridge = (MainActivity.Bridge) web.getJavascriptInterface("NexoAndroid");
    // The bridge only saves when the page that started is on an app host.
    web.getWebViewClient().onPageStarted(a.web, "https://app.store.example/doc", null);
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    // The first insert is expected to yield .../1, so the decoded bytes should land in file.
    resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), file);
    byte[] pdf = "%PDF-1.4".getBytes();

    // Slashes and colons become underscores, so "a/b:c.pdf" is saved as "a_b_c.pdf". The returned
    // path and the toast text are asserted exactly as given.
    String where = bridge.dosyaKaydet("a/b:c.pdf", "application/pdf", Base64.encodeToString(pdf, Base64.DEFAULT));
    assertEquals("İndirilenler/Nexo/a_b_c.pdf", where);
    assertArrayEquals(pdf, file.toByteArray());
    ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("a_b_c.pdf", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
    assertEquals("application/pdf", row.getAsString(MediaStore.Downloads.MIME_TYPE));
    assertEquals("Download/Nexo", row.getAsString(MediaStore.Downloads.RELATIVE_PATH));
    assertEquals("Kaydedildi: " + where, ShadowToast.getTextOfLatestToast());

    // An empty MIME type is stored as application/octet-stream.
    bridge.dosyaKaydet("x.bin", "", "AAAA");
    assertEquals("application/octet-stream",
        resolver.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
  }

  @Test public void bridgeRefusesForeignPageAndBrokenData() {
    MainActivity.Bridge bridge = (MainActivity.Bridge) web.getJavascriptInterface("NexoAndroid");
    // A page on another host gets the refusal string and no row is inserted.
    web.getWebViewClient().onPageStarted(a.web, "https://other.example/", null);
    assertEquals("hata: izin verilmeyen sayfa", bridge.dosyaKaydet("a.pdf", "application/pdf", "AAAA"));
    assertTrue(resolver.getInsertStatements().isEmpty());

    web.getWebViewClient().onPageStarted(a.web, "https://app.store.example/", null);
    // A one-character payload is not valid base64, so the call fails and returns the same error
    // prefix.
    assertTrue(bridge.dosyaKaydet("a.pdf", "application/pdf", "A").startsWith("hata: "));
  }
}
