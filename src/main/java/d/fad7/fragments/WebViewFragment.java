/*
 * Shows a web page or an HTML string in a WebView with a progress bar along its top, and hands
 * clicked links to other apps or to the host as messages. The chained setters only write values
 * into the fragment's arguments Bundle. onCreateView inflates the layout and keeps the two views,
 * onViewCreated wires the clients and colors, and onActivityCreated loads the target. The same
 * WebView is used by the pause and resume forwarding and by the nested clients, so all of them
 * need the view to have been inflated.
 */
package d.fad7.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;

import d.fad7.D;
import d.fad7.Fad7;
import d.fad7.R;
import d.fad7.utils.Views;
import d.res.Ru;
import d.res.intents.EmailBuilder;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class WebViewFragment extends Fad7 {
    /**
     * Argument key for an ArrayList of Uri; a clicked link that equals one of them is reported as
     * a message instead of being loaded.
     */
    public static final String EXTRA_COMMAND_URIS = "WebViewFragment.COMMAND_URIS";
    /**
     * Key in the message data under which the clicked command Uri is stored.
     */
    public static final String EXTRA_COMMAND_URI = "WebViewFragment.COMMAND_URI";

    /**
     * The value may be a Uri or a CharSequence; any other type, or no value, makes
     * onActivityCreated throw.
     */
    public static final String EXTRA_TARGET = "WebViewFragment.TARGET";
    public static final String EXTRA_WEB_VIEW_BACKGROUND_COLOR = "WebViewFragment.WEB_VIEW_BACKGROUND_COLOR";
    /** Defaults to <code>false</code>. */
    public static final String EXTRA_KEEP_PROGRESS_BAR_AS_IS = "WebViewFragment.KEEP_PROGRESS_BAR_AS_IS";
    public static final boolean EXTRA_KEEP_PROGRESS_BAR_AS_IS_DEFAULT = false;

    public static final int MSG_COMMAND_URI_CLICKED = 99;
    public static final int MSG_FIRST_USER = 100;

    private static final String ID = "WebViewFragment";

    /**
     * Public WebView method names looked up by reflection on platform versions before Honeycomb.
     */
    private static final String METHOD_ON_PAUSE = "onPause";
    private static final String METHOD_ON_RESUME = "onResume";

    public WebViewFragment() {
        super();
    }

    //region [Constructor shortcuts]
    public <T extends WebViewFragment> T setTarget(Uri target) {
        // Like every setter here, this writes into getArguments(), so an arguments Bundle must
        // already be set; it returns this, cast to the caller's type, for chaining.
        getArguments().putParcelable(EXTRA_TARGET, target);

        return (T) this;
    }

    public <T extends WebViewFragment> T setTarget(CharSequence target) {
        getArguments().putCharSequence(EXTRA_TARGET, target);

        return (T) this;
    }

    public <T extends WebViewFragment> T setCommandUris(Collection<Uri> uris) {
        // A null collection stores a null list, which shouldOverrideUrlLoading treats as having no
        // command URIs; an ArrayList argument is stored as the same instance, not copied.
        ArrayList<Uri> list = null;
        if (uris != null) {
            if (uris instanceof ArrayList) {
                list = (ArrayList<Uri>) uris;
            }
            else {
                list = new ArrayList<>();
                list.addAll(uris);
            }
        }
        getArguments().putParcelableArrayList(EXTRA_COMMAND_URIS, list);
        return (T) this;
    }

    /**
     * Null varargs stay null; otherwise the values are copied into a new list.
     */
    public <T extends WebViewFragment> T setCommandUris(Uri... uris) {
        ArrayList<Uri> list = null;
        if (uris != null) {
            list = new ArrayList<>();
        }
        if (uris != null) {
            Collections.addAll(list, uris);
        }
        return setCommandUris(list);
    }

    public <T extends WebViewFragment> T addCommandUris(Collection<Uri> _uris) {
        if (_uris == null) {
            return (T) this;
        }
        // Appends to the stored list, keeping duplicates, then stores it again; for example,
        // set(a, b) followed by add(c) gives a, b, c.
        ArrayList<Uri> uris = getArguments().getParcelableArrayList(EXTRA_COMMAND_URIS);
        if (uris == null) {
            uris = new ArrayList<>();
        }
        uris.addAll(_uris);
        return setCommandUris(uris);
    }

    /**
     * Null varargs change nothing; otherwise they are wrapped in a list and appended.
     */
    public <T extends WebViewFragment> T addCommandUris(Uri... _uris) {
        if (_uris == null) {
            return (T) this;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        Collections.addAll(uris, _uris);
        return addCommandUris(uris);
    }

    public <T extends WebViewFragment> T setWebViewBackgroundColor(int color) {
        getArguments().putInt(EXTRA_WEB_VIEW_BACKGROUND_COLOR, color);
        return (T) this;
    }

    public <T extends WebViewFragment> T setWebViewBackgroundTransparent() {
        return setWebViewBackgroundColor(Color.TRANSPARENT);
    }
    //endregion [Constructor shortcuts]

    //region [Fields]
    private Method onPauseMethod;
    private Method onResumeMethod;

    private WebView webView;
    private ProgressBar progressBar;
    //endregion [Fields]

    protected @LayoutRes int getLayoutResourceId() {
        return R.layout.fad7_f5f48ccd__fragment__web_view;
    }

    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        View rv = null;

        // The layout is inflated only when the fragment is not shown as a dialog, or when it is
        // used for an alert dialog; otherwise null is returned and neither view is found.
        if (!getShowsDialog() || isUsedForAlertDialog(inf)) {
            rv = inf.inflate(getLayoutResourceId(), container, false);

            webView = Views.findById(rv, R.id.fad7_f5f48ccd__web);

            progressBar = Views.findById(rv, R.id.fad7_f5f48ccd__progress_bar);
        }

    return rv;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.setWebChromeClient(new WebChromeClientEx());
        webView.setWebViewClient(new WebViewClientEx());

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        //region [Set WebView background color]
        if (getArguments().containsKey(EXTRA_WEB_VIEW_BACKGROUND_COLOR)) {
            // The color applies only when it was set, so the layout's own background stays
            // otherwise.
            int webViewBackgroundColor = getArguments().getInt(EXTRA_WEB_VIEW_BACKGROUND_COLOR, Color.TRANSPARENT);
            webView.setBackgroundColor(webViewBackgroundColor);
        }
        //endregion [Set WebView background color]

        if (getArguments().getBoolean(EXTRA_KEEP_PROGRESS_BAR_AS_IS, EXTRA_KEEP_PROGRESS_BAR_AS_IS_DEFAULT)) {
            // Keep style as-is
        }
        else {
            //region [Colorize ProgressBar]
            {
                // ProgressBar finds these layers by the ids set below. The background and
                // secondary layers are transparent, so only the primary layer shows, in the
                // progress color, clipped horizontally from the start by its level: a progress of
                // 50 out of 100 gives level 5000, which reveals the left half.
                LayerDrawable lpd = new LayerDrawable(new Drawable[]{
                                new ColorDrawable(Color.TRANSPARENT),
                                new ClipDrawable(new ColorDrawable(Color.TRANSPARENT), Gravity.START, ClipDrawable.HORIZONTAL),
                                new ClipDrawable(new ColorDrawable(getProgressBarProgressColor()), Gravity.START, ClipDrawable.HORIZONTAL)
                        }
                );

                lpd.setId(0, android.R.id.background);
                lpd.setId(1, android.R.id.secondaryProgress);
                lpd.setId(2, android.R.id.progress);

                progressBar.setProgressDrawable(lpd);
            }
            //endregion [Colorize ProgressBar]
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The target is read here, after onViewCreated, so the WebView already has its clients
        // when loading starts.
        Object target = getArguments().get(EXTRA_TARGET);
        if (target instanceof Uri) {
            webView.loadUrl(target.toString());
        }
        else if (target instanceof CharSequence) {
            String str = target.toString();

            if (str.matches("^https?://.+$")) {
                webView.loadUrl(str);
            }
            else {
                // The HTML goes in as base64, so a '%', '#' or '?' in it is not read as a URL escape;
                // the charset name goes in the mime type.
                webView.loadData(Base64.encodeToString(str.getBytes(Charset.defaultCharset()), Base64.NO_PADDING),
                        "text/html; charset=" + Charset.defaultCharset(), "base64");
            }
        }
        else {
            // This is reached both for a missing target (the message then names null) and for an
            // unsupported type.
            throw new IllegalArgumentException("Unknown target type: "
                    + (target != null ? target.getClass() : null)
            );
        }
    }

    public void onPause() {
        super.onPause();

        // From Honeycomb on, WebView.onPause is called directly; earlier versions reach it only by
        // reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
        else {
            try {
                if (onPauseMethod == null) {
                    // If the lookup returns null, nothing is cached and the search runs again on
                    // the next pause.
                    onPauseMethod = findEmptyArgumentsMethodAndMakeItAccessible(WebView.class, METHOD_ON_PAUSE);
                }
                if (onPauseMethod != null) {
                    onPauseMethod.invoke(webView);
                }
            }
            catch (Throwable th) {
                // Failures are only logged, so a failing reflective call never breaks the
                // fragment's pause.
                Log.e("FAD7::0.7.0", th.getMessage(), th);
            }
        }
    }

    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
        else {
            try {
                if (onResumeMethod == null) {
                    onResumeMethod = findEmptyArgumentsMethodAndMakeItAccessible(WebView.class, METHOD_ON_RESUME);
                }
                if (onResumeMethod != null) {
                    onResumeMethod.invoke(webView);
                }
            }
            catch (Throwable th) {
                Log.e("FAD7::0.7.0", th.getMessage(), th);
            }
        }
    }

    //region [Utilities]
    private static Method findEmptyArgumentsMethodAndMakeItAccessible(Class<?> clazz, String methodName) {
        Method method = null;

        try {
            // Before Gingerbread, the public methods are scanned for the name with zero
            // parameters; later versions ask getMethod for the no-argument overload directly. Both
            // find only public methods, inherited ones included.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                for (Method m : clazz.getMethods()) {
                    if (methodName.equals(m.getName())
                            && m.getParameterTypes().length == 0) {
                        method = m;
                        break;
                    }
                }
            }
            else {
                method = clazz.getMethod(methodName);
            }

            if (method != null) {
                method.setAccessible(true);
            }
        }
        catch (Throwable th) {
            Log.e("FAD7::0.7.0", th.getMessage(), th);
            method = null;
        }

        return method;
    }
    //endregion [Utilities]

    public class WebChromeClientEx extends WebChromeClient {
        /**
         * WebView reports progress from 0 to 100, which matches the bar's default maximum.
         */
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            progressBar.setProgress(newProgress);
        }
    }

    /** @implSpec The following pages will be handled:
     *  <ul>
     *    <li>{@link #handleEmailUris(String)}</li>
     *    <li>{@link #handlePhoneNumberUris(String)}</li>
     *    <li>{@link #handleNormalUrls(String)}</li>
     *  </ul>
     */
    public class WebViewClientEx extends WebViewClient {
        final String ID = "WebViewClientEx";

        public WebViewClientEx() {
            // No content.
        }

        /**
         * The bar is shown at each page start and hidden at each finish, so it shows only while a
         * load is running.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (D.DEBUG) Log.d("FAD7::0.7.0", "WebViewClientEx#onPageFinished() >> " + url);

            progressBar.setVisibility(View.VISIBLE);
        }

        public void onPageFinished(WebView view, String url) {
            if (D.DEBUG) Log.d("FAD7::0.7.0", "WebViewClientEx#onPageFinished() >> " + url);

            progressBar.setVisibility(View.GONE);
        }

        /**
         * Checks run in order: command URIs, then mailto, tel and web schemes. Returning true
         * stops the WebView from loading the link; false lets it load, for example "about:blank"
         * or "file:" links.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (getArguments().containsKey(EXTRA_COMMAND_URIS)) {
                final ArrayList<Uri> uris = getArguments().getParcelableArrayList(EXTRA_COMMAND_URIS);
                Uri reqUri = Uri.parse(url);

                if (uris != null && uris.contains(reqUri)) {
                    // The message has no target handler; it is handed to sendMsg for delivery.
                    Message msg = Message.obtain(null, MSG_COMMAND_URI_CLICKED);
                    msg.getData().putParcelable(EXTRA_COMMAND_URI, reqUri);
                    sendMsg(msg);

                    return true;
                }
            }

            if (handleEmailUris(url)) { return true; }

            if (handlePhoneNumberUris(url)) { return true; }

            if (handleNormalUrls(url)) { return true; }

            return false;
        }

        protected boolean handleEmailUris(String url) {
            if ( (!TextUtils.isEmpty(url)) && (url.toLowerCase().startsWith("mailto:"))) {
                Uri uri = Uri.parse(url);

                if (uri.isOpaque() && url.length() > "mailto:".length()) {
                    String recipients = url.substring("mailto:".length(), url.length());
                    new EmailBuilder(getContext())
                            .addRecipients(recipients)
                            .start()
                    ;

                    return true;
                }
            }

            return false;
        }

        protected boolean handleNormalUrls(String url) {
            // The (?si) flags make the match case-insensitive and let "." match line breaks. It
            // returns true even when no app can open the link, so the WebView never follows http,
            // https, ftp or smb links in place.
            if ( (!TextUtils.isEmpty(url)) && (url.matches("(?si)^(https?|ftp|smb)://.+$"))) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                catch (ActivityNotFoundException anfe) {
                    Log.e("FAD7::0.7.0", anfe.getMessage(), anfe);
                }

                return true;
            }

            return false;
        }

        protected boolean handlePhoneNumberUris(String url) {
            // Unlike the mailto test, the "tel:" prefix is case-sensitive; ACTION_DIAL opens the
            // dialer with the number and does not place the call.
            if ( (!TextUtils.isEmpty(url)) && (url.startsWith("tel:"))) {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                }
                catch (ActivityNotFoundException anfe) {
                    Log.e("FAD7::0.7.0", anfe.getMessage(), anfe);
                }

                return true;
            }

            return false;
        }
    }

    /**
     * @return May return <code>null</code> before the view is created.
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * @return May return <code>null</code> before the view is created.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    protected @ColorInt int getProgressBarProgressColor() {
        // Reads the theme's colorAccent through Ru.getAttrColor, with 0 passed as the default;
        // subclasses can override this method to recolor the bar.
        int color = 0;

        color = Ru.getAttrColor(getContext(), R.attr.colorAccent, color);

        return color;
    }
}
