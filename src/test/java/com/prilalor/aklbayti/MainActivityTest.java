/*
 * Drives MainActivity under Robolectric and checks the wiring its onCreate builds: the start URL,
 * the script bridge, and the visibility of the splash, progress bar and offline panel. Instead of
 * loading real pages, the tests call the WebView's chrome and view clients directly through its
 * shadow, then read the view state back. A dynamic proxy implements WebResourceRequest so the
 * error callback can be fed both main-frame and sub-frame requests.
 */
package com.prilalor.aklbayti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the launcher does: MainActivity under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * JUnit builds a fresh instance for each test, so every test gets a new activity on which
   * setup() has already run onCreate and issued the first load.
   */
  private final MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final WebView web = act.findViewById(R.id.web);

  @Test
  public void startLoadsSiteWithBridgeAndSplashGoesOnceLoaded() {
    // The launch intent carries no route extra, so the bare SITE is loaded.
    assertEquals(MainActivity.SITE, shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(shadowOf(web).getJavascriptInterface("NotifyBridge") instanceof NotifyBridge);
    assertEquals(View.VISIBLE, act.findViewById(R.id.splash).getVisibility());
    assertEquals(View.GONE, act.findViewById(R.id.offline).getVisibility());

    ProgressBar bar = act.findViewById(R.id.bar);
    // A value below 100 keeps the bar shown, and the same value lands in the bar.
    shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
    assertEquals(View.VISIBLE, bar.getVisibility());
    assertEquals(40, bar.getProgress());
    shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
    // Progress 100 hides the bar and onPageFinished hides the splash; each is checked separately
    // below.
    shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.SITE);
    assertEquals(View.GONE, bar.getVisibility());
    assertEquals(View.GONE, act.findViewById(R.id.splash).getVisibility());
  }

  @Test
  public void mainFrameErrorShowsOfflineAndRetryReloads() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    View offline = act.findViewById(R.id.offline);
    // The error argument can be null because the client reads only the request; a sub-frame
    // failure must leave the panel hidden.
    client.onReceivedError(web, request(false), null);
    assertEquals(View.GONE, offline.getVisibility());

    client.onReceivedError(web, request(true), null);
    assertEquals(View.VISIBLE, offline.getVisibility());
    act.findViewById(R.id.retry).performClick();
    assertEquals(View.GONE, offline.getVisibility());
    // The retry click both hides the panel and reloads exactly once.
    assertEquals(1, shadowOf(web).getReloadInvocations());
  }

  private static WebResourceRequest request(boolean mainFrame) {
    // Every proxied method returns the flag, so isForMainFrame(), the only method the client
    // calls, reports it.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
  }
}
