/*
 * Shows the bundled about page in a WebView and, once it has loaded, calls a page script. If the
 * active conference has a non-blank Impressum text, the script is konfActive with that text.
 * Otherwise, including when there is no conference, the script is konfInActive.
 */
package de.aldavia.emsappmulti;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.aldavia.emsappmulti.db.Konferenz;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AboutActivity extends EmsAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(R.string.about);

        String url = "file:///android_asset/about/about.html";
        final Konferenz info = EmsConfig.getInstance().getKonferenzInfo();
        WebView webView = new WebView(this);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String jsScript = "konfInActive()";
                if ((info != null) && StringUtils.isNotBlank(info.getImpressum()))
                    jsScript = "konfActive(" + JSONObject.quote(info.getImpressum()) + ")";
                view.loadUrl("javascript:" + jsScript);
            }
        };
        webView.setWebViewClient(webViewClient);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on, or the konfActive/konfInActive call injected in onPageFinished
        // would not run.
        webSettings.setJavaScriptEnabled(true);

        webView.setPadding(10, 10, 10, 10);

        webView.loadUrl(url);
        setContentView(webView);
    }
}
