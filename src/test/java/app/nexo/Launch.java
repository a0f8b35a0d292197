/*
 * The start: plays the launcher on Robolectric, the Android host here. Takes the launch intent that
 * the manifest gives, starts its activity and prints the URL and user agent of its WebView.
 * Run with `mvn -q test -Dtest=Launch`.
 */
package app.nexo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    Class<? extends Activity> k =
        Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
    Activity a = Robolectric.buildActivity(k, i).create().start().resume().visible().get();
    WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println(shadowOf(web).getLastLoadedUrl());
    System.out.println(web.getSettings().getUserAgentString());
  }
}
