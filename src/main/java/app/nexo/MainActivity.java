/*
 * Hosts one full-screen WebView that loads the configured app address, keeps navigation to a few
 * allowed hosts inside the view and hands every other link to the system. When a page asks for the
 * camera or microphone, the request is checked against Android runtime permissions. While the
 * system asks the user, the request is held in pendingPerm, then granted or denied. File inputs
 * open a chooser, optionally with a camera capture into MediaStore, and the chosen URIs return to
 * the page through fileCb in onActivityResult. A JavaScript bridge lets pages save base64 data to
 * Downloads after checking the page URL recorded by onPageStarted.
 */
package app.nexo;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends Activity {

  /**
   * APP_URL and HOST start from a placeholder and are overwritten from resources in onCreate, so
   * ours and appPage only compare against the resource value after onCreate has run.
   */
  static String APP_URL = "https://app.store.example/";
  static String HOST = Uri.parse("https://app.store.example/").getHost();
  /**
   * REQ_PERM ties onRequestPermissionsResult to pendingPerm; REQ_FILE ties onActivityResult to
   * fileCb.
   */
  static final int REQ_FILE = 11, REQ_PERM = 12;
  static final String OLD_HOST = "legacy.store.example";

  WebView web;
  /**
   * Holds at most one open chooser callback; the code ends each one with a single onReceiveValue
   * call, whether from a result, a failed launch or being replaced.
   */
  ValueCallback<Uri[]> fileCb;
  Uri cameraUri;
  PermissionRequest pendingPerm;
  /**
   * Stops showOffline from firing again while the offline page itself loads; it is cleared 1500 ms
   * after the page is shown.
   */
  boolean showingError;
  /**
   * Volatile because onPageStarted writes it on the UI thread and Bridge methods read it on the
   * WebView's background thread.
   */
  volatile String pageUrl;

  // Uygulama içinde açılmasına izin verilen sunucular.
  static boolean ours(String h) {
    return HOST.equalsIgnoreCase(h) || OLD_HOST.equalsIgnoreCase(h)
        || "store.example".equalsIgnoreCase(h);
  }

  private static boolean appPage(String url) {
    if (url == null) return false;
    Uri u = Uri.parse(url);
    String sc = u.getScheme();
    // Accepts https or whatever scheme APP_URL uses, so an http resource URL also passes; the host
    // must also satisfy ours.
    return ("https".equals(sc) || (sc != null && sc.equals(Uri.parse(APP_URL).getScheme())))
        && ours(u.getHost());
  }

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    // Must run before any URL check or load, since ours, appPage, showOffline and the first
    // loadUrl all read these statics.
    APP_URL = getString(R.string.app_url);
    HOST = Uri.parse(APP_URL).getHost();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    web = new WebView(this);
    web.setBackgroundColor(getColor(R.color.nexo_bg));
    setContentView(web);

    WebSettings st = web.getSettings();
    st.setJavaScriptEnabled(true);
    st.setDomStorageEnabled(true);
    st.setDatabaseEnabled(true);
    st.setMediaPlaybackRequiresUserGesture(false);
    st.setAllowFileAccess(false);
    st.setLoadWithOverviewMode(true);
    st.setUseWideViewPort(true);
    st.setTextZoom(100);
    // Pages and servers see the wrapper in the user agent, e.g. the default string followed by "
    // NexoAndroid/1.0.3".
    st.setUserAgentString(st.getUserAgentString() + " NexoAndroid/" + BuildConfigLite.VERSION);

    // Visible as window.NexoAndroid to every page loaded here, which is why dosyaKaydet checks
    // pageUrl itself.
    web.addJavascriptInterface(new Bridge(), "NexoAndroid");

    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView v, String url, Bitmap favicon) {
        pageUrl = url;
        super.onPageStarted(v, url, favicon);
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        // A null scheme becomes "" so the equals checks cannot throw; such a URL falls through to
        // the external intent.
        String scheme = u.getScheme() == null ? "" : u.getScheme();
        if ("https".equals(scheme) || "http".equals(scheme)) {
          // Allowed hosts stay in the WebView; any other http(s) host falls through to an
          // ACTION_VIEW intent.
          if (ours(u.getHost())) return false;
        } else if ("data".equals(scheme) || "blob".equals(scheme)
            || "about".equals(scheme) || "javascript".equals(scheme)) {
          return false;
        }
        // If no app handles the link it is silently dropped; returning true still cancels the load
        // in the WebView.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException ignored) {}
        return true;
      }
      @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Only main-frame failures replace the page; errors on subresources are ignored.
        if (req.isForMainFrame() && !showingError) { showingError = true; showOffline(); }
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest req) {
        // Runs on the UI thread because it touches pendingPerm and calls requestPermissions.
        runOnUiThread(() -> {
          // Origins that fail ours are denied without asking the user.
          if (!ours(req.getOrigin().getHost())) { req.deny(); return; }
          ArrayList<String> need = new ArrayList<>();
          for (String r : req.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && !has(Manifest.permission.CAMERA))
              need.add(Manifest.permission.CAMERA);
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && !has(Manifest.permission.RECORD_AUDIO))
              need.add(Manifest.permission.RECORD_AUDIO);
          }
          // When nothing is missing, the full resource list is granted, including resources other
          // than camera and microphone.
          if (need.isEmpty()) req.grant(req.getResources());
          else { pendingPerm = req; requestPermissions(need.toArray(new String[0]), REQ_PERM); }
        });
      }

      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // A chooser that is still open gets null, so the earlier page call is not left waiting.
        if (fileCb != null) fileCb.onReceiveValue(null);
        fileCb = cb; cameraUri = null;
        Intent base = p.createIntent();

        boolean wantsImage = false;
        // An empty accept type also counts as wanting images.
        for (String t : p.getAcceptTypes()) if (t != null && (t.startsWith("image") || t.isEmpty())) wantsImage = true;
        Intent ci = null;
        // Camera capture needs API 29 or later, because RELATIVE_PATH is set, and a camera on the
        // device.
        if (wantsImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
          try {
            ContentValues iv = new ContentValues();
            iv.put(MediaStore.Images.Media.DISPLAY_NAME, "nexo_" + System.currentTimeMillis() + ".jpg");
            iv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            iv.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/" + getString(R.string.klasor));
            // The target entry is created before capture; if the user cancels or picks another
            // file, onActivityResult deletes it.
            cameraUri = getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, iv);
            ci = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
          } catch (Exception e) { ci = null; cameraUri = null; }
        }

        Intent ext;
        // When the page requests capture, the camera opens directly; otherwise the chooser lists
        // the camera as an extra initial option.
        if (ci != null && p.isCaptureEnabled()) {
          ext = ci;
        } else {
          ext = Intent.createChooser(base, "Dosya seç");
          if (ci != null) ext.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ci});
        }
        // Request code 0 is not handled in onRequestPermissionsResult, and the chooser starts
        // without waiting for the answer.
        if (ci != null && !has(Manifest.permission.CAMERA)) requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
        try { startActivityForResult(ext, REQ_FILE); return true; }
        // A capture launch throws SecurityException while CAMERA is declared but not yet granted.
        catch (ActivityNotFoundException | SecurityException e) {
          if (cameraUri != null) try { getContentResolver().delete(cameraUri, null, null); } catch (Exception ignored) {}
          fileCb.onReceiveValue(null); fileCb = null; return false;
        }
      }
    });

    // After recreation, the saved history and page are restored instead of reloading APP_URL.
    if (s != null) web.restoreState(s); else web.loadUrl(APP_URL);
  }

  boolean has(String p) { return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED; }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    // Checks the current permission state rather than res, so a partial grant passes the matching
    // subset: if video and audio were asked and only CAMERA is granted, only video is granted.
    if (code == REQ_PERM && pendingPerm != null) {
      ArrayList<String> ok = new ArrayList<>();
      for (String r : pendingPerm.getResources()) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && has(Manifest.permission.CAMERA)) ok.add(r);
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && has(Manifest.permission.RECORD_AUDIO)) ok.add(r);
      }
      if (ok.isEmpty()) pendingPerm.deny();
      else pendingPerm.grant(ok.toArray(new String[0]));
      pendingPerm = null;
    }
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    if (code == REQ_FILE && fileCb != null) {
      Uri[] r = null;
      if (result == Activity.RESULT_OK) {
        // Gallery picks arrive in data, but a capture written to EXTRA_OUTPUT can return no data,
        // so the pre-made cameraUri is used instead.
        if (data != null && (data.getData() != null || data.getClipData() != null)) {
          r = WebChromeClient.FileChooserParams.parseResult(result, data);
          // A pick other than the capture leaves its empty MediaStore entry unused.
          if (cameraUri != null && (r == null || !Arrays.asList(r).contains(cameraUri)))
            try { getContentResolver().delete(cameraUri, null, null); } catch (Exception ignored) {}
        } else if (cameraUri != null) r = new Uri[]{cameraUri};
      } else if (cameraUri != null) {
        // Any non-OK result removes the empty MediaStore entry made for capture.
        try { getContentResolver().delete(cameraUri, null, null); } catch (Exception ignored) {}
      }
      // A null r tells the page that no file was chosen.
      fileCb.onReceiveValue(r); fileCb = null; return;
    }
    super.onActivityResult(code, result, data);
  }

  void showOffline() {
    String html = "<html><head><meta charset='utf-8'>"
      + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
      + "<style>body{margin:0;height:100vh;display:grid;place-items:center;background:#0b0b0d;color:#fff;"
      + "font-family:sans-serif;text-align:center}div{max-width:340px;padding:28px;border-radius:22px;"
      + "background:#ffffff10;border:1px solid #ffffff22}h2{margin:0 0 10px}p{color:#b8c0d9;line-height:1.6}"
      + "button{margin-top:14px;padding:14px 28px;border:0;border-radius:12px;"
      + "background:linear-gradient(135deg," + getString(R.string.vurgu1) + "," + getString(R.string.vurgu2)
      + ");color:#fff;font-size:16px;font-weight:700}</style></head><body><div>"
      + "<h2>İnternet bağlantısı yok</h2>"
      + "<p>" + getString(R.string.app_name) + " ilk açılışı için bir kere internet gerekiyor. "
      + "Sonraki açılışlarda internetsiz de çalışır.</p>"
      + "<button onclick=\"location.href='" + APP_URL + "'\">Tekrar dene</button></div></body></html>";
    // Using APP_URL as the base URL keeps the page on an allowed origin, so the retry navigation
    // passes shouldOverrideUrlLoading.
    web.loadDataWithBaseURL(APP_URL, html, "text/html", "utf-8", null);
    web.postDelayed(() -> showingError = false, 1500);
  }

  // Sayfada açık bir diyalog veya panel varsa önce onu kapatır; yoksa geri gider.
  @Override public void onBackPressed() {
    // The script returns 1 when it closed some overlay (dlg, modal, navopen, aiPanel) and 0
    // otherwise, including when a step throws.
    web.evaluateJavascript(
      "(function(){try{"
      + "var d=document.getElementById('dlg');if(d&&d.classList.contains('on')){d.click();return 1}"
      + "var m=document.getElementById('modal');if(m&&m.classList.contains('on')){closeModal();return 1}"
      + "if(document.body.classList.contains('navopen')){document.body.classList.remove('navopen');return 1}"
      + "var ap=document.getElementById('aiPanel');if(ap&&!ap.hidden){ap.hidden=true;document.body.classList.remove('aiacik');return 1}"
      + "if(m&&m.classList.contains('open')&&window.modalKapat){modalKapat();return 1}"
      + "}catch(e){}return 0})()",
      r -> {
        // evaluateJavascript passes the result as a JSON string, so a numeric 1 arrives as "1".
        if (!"1".equals(r)) {
          // With no history, the task moves to the background instead of the activity finishing.
          if (web.canGoBack()) web.goBack(); else moveTaskToBack(true);
        }
      });
  }

  /**
   * Pairs with restoreState in onCreate.
   */
  @Override protected void onSaveInstanceState(Bundle o) { super.onSaveInstanceState(o); web.saveState(o); }
  @Override protected void onPause() { super.onPause(); web.onPause(); }
  @Override protected void onResume() { super.onResume(); web.onResume(); }

  /**
   * These methods run on a WebView background thread, so UI work is posted with runOnUiThread.
   */
  class Bridge {
    @JavascriptInterface public String surum() { return BuildConfigLite.VERSION; }

    @JavascriptInterface
    public String dosyaKaydet(String name, String mime, String b64) {
      try {
        // Refuses unless the last started page passes appPage; the exception turns into an "hata:
        // " result string.
        if (!appPage(pageUrl)) throw new SecurityException("izin verilmeyen sayfa");
        byte[] data = Base64.decode(b64, Base64.DEFAULT);
        // Replaces characters not allowed in file names with underscores, e.g. "a/b:c.pdf" becomes
        // "a_b_c.pdf".
        String clean = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        String where;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ContentValues cv = new ContentValues();
          cv.put(MediaStore.Downloads.DISPLAY_NAME, clean);
          cv.put(MediaStore.Downloads.MIME_TYPE,
              (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime);
          cv.put(MediaStore.Downloads.RELATIVE_PATH,
              Environment.DIRECTORY_DOWNLOADS + "/" + getString(R.string.klasor));
          // On API 29 and later, the file goes through MediaStore into Downloads/klasor; older
          // versions write into app-specific external storage.
          Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
          try (OutputStream os = getContentResolver().openOutputStream(u)) { os.write(data); }
          where = "İndirilenler/" + getString(R.string.klasor) + "/" + clean;
        } else {
          File dir = new File(
              getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), getString(R.string.klasor));
          dir.mkdirs();
          File f = new File(dir, clean);
          try (FileOutputStream fo = new FileOutputStream(f)) { fo.write(data); }
          where = f.getAbsolutePath();
        }
        runOnUiThread(() -> Toast.makeText(
            MainActivity.this, "Kaydedildi: " + where, Toast.LENGTH_LONG).show());
        // Success returns the shown path; any failure, such as bad base64 or a null name, returns
        // "hata: " plus the exception message.
        return where;
      } catch (Exception e) {
        return "hata: " + e.getMessage();
      }
    }
  }
}
