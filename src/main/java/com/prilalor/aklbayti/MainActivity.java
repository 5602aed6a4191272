/*
 * The app's start: shows the site in a WebView whose page script reaches NotifyBridge. A splash
 * covers it until the first page has finished, the bar shows load progress, and a main-frame load
 * error shows the offline panel, whose retry reloads. A reminder's route extra opens that page.
 */
package com.prilalor.aklbayti;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class MainActivity extends Activity {
  public static final String SITE = "https://aklbayti.prilalor.com";

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.main);
    final WebView web = findViewById(R.id.web);
    final ProgressBar bar = findViewById(R.id.bar);
    final View splash = findViewById(R.id.splash);
    final View offline = findViewById(R.id.offline);

    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new NotifyBridge(this), "NotifyBridge");
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView v, int p) {
        bar.setProgress(p);
        bar.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
      }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView v, String url) { splash.setVisibility(View.GONE); }
      @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        if (req.isForMainFrame()) offline.setVisibility(View.VISIBLE);
      }
    });
    findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() { public void onClick(View b) {
      offline.setVisibility(View.GONE);
      web.reload();
    }});

    String route = getIntent().getStringExtra("route");
    web.loadUrl(route == null ? SITE : SITE + route);
  }
}
