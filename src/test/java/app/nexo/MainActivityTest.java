package app.nexo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void launchLoadsAppUrlWithUserAgentAndBridge() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(a.getString(R.string.app_url), shadowOf(a.web).getLastLoadedUrl());
    assertTrue(a.web.getSettings().getUserAgentString().endsWith(" NexoAndroid/1.0.3"));
    assertNotNull(shadowOf(a.web).getJavascriptInterface("NexoAndroid"));
  }
}
