/*
 * Customizes the base web view fragment. It sets an argument flag before the base onCreate runs,
 * then, once the view exists, installs a client whose handleNormalUrls always returns false and
 * enables JavaScript. On first creation it embeds an ads child fragment when the layout has a slot
 * for it.
 */
package app.news;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.R;
import app.fragments.AdsFragment;

import d.fad7.fragments.WebViewFragment;

public final class WebViewFragmentEx extends WebViewFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate so the flag is already in the arguments when the base
        // onCreate runs; the fragment must be created with an arguments bundle, or getArguments()
        // returns null here.
        getArguments().putBoolean("WebViewFragment.KEEP_PROGRESS_BAR_AS_IS", true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = getWebView();
        webView.setWebViewClient(new WebViewClientEx() {
            @Override
            protected boolean handleNormalUrls(String url) {
                return false;
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setAppCacheEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On recreation the child fragment manager restores the ads fragment it already holds, so
        // it is added only when there is no saved state. Layouts without the ads slot skip it
        // entirely.
        if (savedInstanceState == null && getView().findViewById(R.id.fragment__ads) != null) {
            AdsFragment ads = new AdsFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.fragment__ads, ads).commit();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__web;
    }
}
