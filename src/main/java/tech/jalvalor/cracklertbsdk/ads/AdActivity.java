/*
 * Full-screen host for an RTB ad. The ad travels through the static field rather than the Intent,
 * and onCreate takes a snapshot of it, renders its markup and reports it displayed.
 */
package tech.jalvalor.cracklertbsdk.ads;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import tech.jalvalor.cracklertbsdk.R$id;
import tech.jalvalor.cracklertbsdk.R$layout;
import tech.jalvalor.cracklertbsdk.core.domain.banner.webview.AdWebViewClient;

/**
 * Shows the full-screen ad that CrackleRtbFullScreenAd.show hands over: its HTML in webView, a
 * link tap as a click, btnClose to close. Every event goes to the ad, which reads its current
 * listener.
 */
public final class AdActivity extends Activity {
    /** The ad to show, set by show() just before it starts this activity. */
    static CrackleRtbFullScreenAd<?> ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrackleRtbFullScreenAd<?> shown = ad;
        // After the process restarts the static field is null, so a restored activity finishes at
        // once.
        if (shown == null || shown.getData() == null) {
            finish();
            return;
        }
        setContentView(R$layout.activity_ad);
        WebView webView = findViewById(R$id.webView);
        webView.setWebViewClient(new AdWebViewClient(shown));
        webView.loadDataWithBaseURL(null, shown.getData().getMarkup(), "text/html", "utf-8", null);
        findViewById(R$id.btnClose).setOnClickListener(v -> {
            // Cleared before onAdClosed, so a new ad set from inside that callback is not wiped.
            ad = null;
            shown.onAdClosed();
            finish();
        });
        shown.onAdDisplayed();
    }
}
