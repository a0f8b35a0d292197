/*
 * Stand-in for the device's WebView provider in one call: WebChromeClient.FileChooserParams
 * .parseResult asks that provider, and Robolectric has none. Gives, for RESULT_OK, the result
 * intent's data URI or its clip data URIs, and null otherwise. Tests use it through
 * @Config(shadows = ShadowFileChooserParams.class).
 */
package app.nexo;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    if (data.getData() != null) return new Uri[] {data.getData()};
    ClipData clip = data.getClipData();
    if (clip == null) return null;
    Uri[] uris = new Uri[clip.getItemCount()];
    for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
    return uris;
  }
}
