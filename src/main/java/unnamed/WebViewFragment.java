/*
 * Shows a web page inside a fragment with a toolbar, taking the URL from the "url" argument and
 * the subtitle from "extra_title". onCreate reads a credentials string from AppConfig. If it
 * starts with "POST:" or "GET:", the rest is split on '&' and rebuilt with URL-encoded values.
 * initWeb then sends that string as the POST body or appends it after '?'. onCreateView must run
 * initWeb only after binding is set, since the WebViewClient callbacks use binding to switch
 * between the page and a progress view. WebView state is saved into the instance bundle and
 * restored when the fragment is recreated.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import java.net.URLEncoder;

import net.vtr.softphone.R;

public final class WebViewFragment extends ActionBarFragment {
    private String url;
    private String title;
    private ContactDetailViewHolder binding;

    private String postData;
    private String getData;
    private static final String POST_PREFIX = "POST:";
    private static final String GET_PREFIX = "GET:";

    private Bundle savedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        // getArguments must not be null here; otherwise this line throws NullPointerException.
        url = arguments.getString("url");
        title = arguments.getString("extra_title");

        // Kept so onCreateView can tell whether this is a recreation and the WebView state should
        // be restored.
        savedState = savedInstanceState;
        try {
            final AppConfig configProvider = AppConfig.getInstance();
            final String rawCredentials = configProvider.getStringById(R.string.more_tab_link_credentials);
            // parse POST credentials
            if (ValueChecks.hasText(rawCredentials)) {
                // Example: "POST:user=a b&pw=x" is stripped to "user=a b&pw=x", split into
                // ["user=a b", "pw=x"] and built into "user=a+b&pw=x". The two prefixes exclude
                // each other, so at most one of postData and getData is set. Any exception is only
                // logged, and the page then loads without credentials.
                if (rawCredentials.startsWith(POST_PREFIX))
                    this.postData = buildQueryString(splitParams(stripPrefix(rawCredentials)));
                // parse GET credentials
                if (rawCredentials.startsWith(GET_PREFIX))
                    this.getData = buildQueryString(splitParams(stripPrefix(rawCredentials)));
            }
        } catch (final Exception ex) {
            Logger.logErrorDetailed(this, ex, "Failed parsing POST/GET credentials for URL: %s", this.url);
        }
    }

    /**
     * Returns null for empty input or input with neither prefix; splitParams and buildQueryString
     * then pass that null on.
     */
    private static String stripPrefix(final String input) {
        if (!ValueChecks.hasText(input)) return null;
        if (input.startsWith(POST_PREFIX)) return input.substring(POST_PREFIX.length());
        if (input.startsWith(GET_PREFIX)) return input.substring(GET_PREFIX.length());
        return null;
    }

    /**
     * Only keys are left raw; values go through URLEncoder.encode. A piece without '=' or not
     * splitting into exactly two parts is dropped. For example, "k=v=w" gives three parts, and
     * "k=" gives just ["k"] because split drops trailing empty strings.
     */
    private static String buildQueryString(final String[] params) {
        if (!ValueChecks.hasArrayItems(params)) return null;
        final StringBuilder stringBuffer = new StringBuilder();
        for(int i = 0; i < params.length; i++) {
            if(i > 0) stringBuffer.append("&");
            if(!params[i].contains("=")) continue;
            final String[] separated = params[i].split("=");
            if(!ValueChecks.hasArrayItems(separated)) continue;
            if(separated.length != 2) continue;
            stringBuffer.append(separated[0]).append("=").append(URLEncoder.encode(separated[1]));
        }
        // Returns null when nothing was appended, so initWeb falls back to loading the bare URL.
        if (ValueChecks.hasText(stringBuffer.toString())) return stringBuffer.toString();
        return null;
    }

    private static String[] splitParams(final String input) {
        if(!ValueChecks.hasText(input)) return null;
        // Input without '&' becomes a one-element array, so a single pair is still processed.
        if(input.contains("&")) return input.split("&");
        return new String[] { input };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.activity_web, container, false);

        setupToolbar(v);
        final ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The hosting activity must be a BaseActivity2; any other type throws
            // ClassCastException on this cast.
            ActivityHelper.setupActionBarBack((BaseActivity2) getActivity());
        }
        if(ValueChecks.hasText(title)) setSubtitle(title);
        else setSubtitle("Web");

        // binding must be set before initWeb, which installs the client and loads the page through
        // it.
        binding = new ContactDetailViewHolder(v);
        initWeb();
        // The decision uses the bundle kept in onCreate. The state applied after initWeb's load is
        // read from onCreateView's own bundle.
        if (savedState != null) {
           final WebView web = v.findViewById(R.id.web);
           web.restoreState(savedInstanceState);
        }

        return v;
    }


    @Override
    public void onSaveInstanceState(final Bundle savedState) {
       // Writes only the WebView's state into the bundle that onCreateView later passes to
       // restoreState.
       binding.webView.saveState(savedState);
    }


    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favIcon) {
            Logger.logVerbose(this, "WebView onPageStarted, url: %s", url);
            // The page stays hidden behind the progress view from page start until onPageFinished
            // swaps them back.
            binding.webView.setVisibility(View.GONE);
            binding.progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view,
                                    int errorCode,
                                    String description,
                                    String failingUrl) {
            Logger.logError(this, "WebView onReceivedError called, errorCode: %d, description: %s, failingUrl: %s", errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            Logger.logVerbose(this, "WebView onPageFinished, url: %s", url);
            binding.webView.setVisibility(View.VISIBLE);
            binding.progressView.setVisibility(View.GONE);
            view.requestFocus(View.FOCUS_DOWN);
            // A new listener replaces the old one on every finished page. It gives the WebView
            // focus on press and release if focus was lost, and returns false so the WebView still
            // handles the touch itself.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) v.requestFocus();
                            break;
                    }
                    return false;
                }
            });
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            AppReset.isSupported();
            Logger.logError(this, "Loading url failed with SSL Error!");
            // Every SSL error cancels the load; the handler never proceeds, so such pages stay
            // blank apart from the logged error.
            handler.cancel();
        }
    };

    private void initWeb() {
        try {
            Logger.logVerbose(this, "initWeb() START");

            binding.webView.setWebViewClient(webViewClient);
            final WebSettings webSettings = binding.webView.getSettings();
            // JavaScript is enabled for whatever page is loaded, including the pages credentials
            // are sent to.
            webSettings.setJavaScriptEnabled(true);
            if (ValueChecks.hasText(postData)) {
                Logger.logInfo(this, "loading page: %s, POST", url);
                // POST takes priority. The query string is sent as the request body, encoded with
                // the platform's default charset by getBytes.
                binding.webView.postUrl(url, postData.getBytes());
            } else if (ValueChecks.hasText(getData)) {
                Logger.logInfo(this, "loading page: %s, GET", url);
                // The GET data is appended after a '?'; for example, url + "?" + "user=a+b".
                binding.webView.loadUrl(url + "?" + getData);
            } else {
                Logger.logInfo(this, "loading page: %s", url);
                binding.webView.loadUrl(url);
            }

            Logger.logVerbose(this + " - initWeb", "END");
        } catch (final Exception ex) {
            Logger.logErrorDetailed(this, ex, "loading website with URL: %s failed!", this.url);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.logDebug(this, "End of Webview");
    }

}
