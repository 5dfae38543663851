/*
 * Runs the web-based account activation. A WebView loads a login page, and any URL using the
 * configured redirect scheme is caught and its payload is URL-decoded, Base64-decoded,
 * AES/CBC-decrypted and parsed into key/value pairs. Those pairs fill the shared AccountSettings,
 * which SipRegistrationManager then uses to log in. Login results come back as UiEvent messages to
 * ProvisioningHandler, which either completes registration or shows an error dialog, and then
 * forwards every event to the caller's callbackHandler. The loginInProgress flag lets only one
 * activation run at a time, and release() must be called to unbind the service and close the
 * dialog.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.annotation.NonNull;

import net.vtr.softphone.R;

public class ProvisioningWebController {

    /**
     * Categories for errors shown in the dialog. Each value sets its own error flag in
     * showErrorDialog, and EXCEPTION sets none.
     */
    public enum ErrorType {
        SIP,
        XMPP,
        PROVISIONING,
        EXCEPTION;


        /**
         * Any ordinal outside the array maps to EXCEPTION. For example, -1 or 4 both give
         * EXCEPTION, while 1 gives XMPP.
         */
        private static ErrorType fromOrdinal(int errorType) {
            ErrorType[] values = ErrorType.values();
            return (errorType >= 0 && errorType < values.length)
                    ? values[errorType] : EXCEPTION;
        }
    }

    /**
     * Holds the controller only through a weak reference, so queued messages do not keep it alive.
     * If it has been collected, a message is dropped completely, and it is not forwarded to the
     * callback either.
     */
    static final class ProvisioningHandler extends Handler {
        final WeakReference<ProvisioningWebController> presenterRef;

        ProvisioningHandler(ProvisioningWebController presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            ProvisioningWebController presenter = presenterRef.get();
            if (presenter != null) {
                // msg.what carries a UiEvent ordinal sent by SipRegistrationManager.
                UiEvent event = UiEvent.fromOrdinal(msg.what);
                Logger.logVerbose(ProvisioningWebController.class,
                        "MESSAGE RECEIVED: %s", event);

                switch (event) {
                    // Both success events go through completeRegistration, which itself checks the
                    // SIP and XMPP login state the config asks for. One success event alone does
                    // not guarantee success.
                    case SIP_LOGIN_SUCCESS:
                    case XMPP_LOGIN_SUCCESS:
                        presenter.completeRegistration();
                        AccountManager2.getInstance();
                        AccountManager2.setLoginInProgress(false);
                        break;
                    case SIP_LOGIN_ERROR: {
                        // arg1 carries the SIP status code. For 0 or below no dialog is shown, but
                        // the state below is still reset. A 401 or 403 gives the
                        // invalid-credentials text; any other code, such as 503, is put into the
                        // registration-error template.
                        if (msg.arg1 > 0) {
                            String sipErrorMsg = null;
                            if (msg.arg1 == 401 || msg.arg1 == 403) {
                                sipErrorMsg = presenter.activity.getResources()
                                        .getString(R.string.bribevik_wizard_invalid_auth_data);
                            } else {
                                sipErrorMsg = String.format(presenter.activity.getResources()
                                                .getString(R.string.bribevik_wizard_registration_error),
                                        msg.arg1);
                            }

                            if (ValueChecks.hasText(sipErrorMsg)) {
                                presenter.showErrorDialog(ErrorType.SIP, sipErrorMsg);
                            }
                        }
                        // Clearing the flag lets handleActivationUrl accept the next activation
                        // URL, so the user can retry from the web page that is shown again.
                        presenter.loginInProgress.set(false);
                        presenter.showWebView();
                        // This only has an effect once both SIP and XMPP errors have been
                        // recorded.
                        presenter.reportProvisioningError();
                        AccountManager2.getInstance();
                        AccountManager2.setLoginInProgress(false);
                    }
                    break;
                    case XMPP_LOGIN_ERROR:
                        // obj must be a String or null, because any other type makes this cast
                        // throw. An empty text falls back to the generic XMPP error string.
                        String xmppErrorMsg = (String) msg.obj;
                        if (ValueChecks.isEmptyText(xmppErrorMsg)) {
                            xmppErrorMsg = presenter.activity.getResources()
                                    .getString(R.string.bribevik_wizard_xmpp_registration_error);
                        }
                        presenter.showErrorDialog(ErrorType.XMPP, xmppErrorMsg);
                        presenter.loginInProgress.set(false);
                        presenter.showWebView();
                        presenter.reportProvisioningError();
                        AccountManager2.getInstance();
                        AccountManager2.setLoginInProgress(false);
                        break;

                    default:
                        break;
                }
                // Runs for every event, including ones the switch ignores, and passes on the same
                // ordinal.
                if (presenter.callbackHandler != null) {
                    presenter.callbackHandler.sendMessage(
                            presenter.callbackHandler.obtainMessage(event.ordinal()));
                }
            }
        }
    }

    /**
     * The hosting activity; views, resources and the result code all come from it.
     */
    protected final Activity activity;
    protected final AccountSettings config;
    /**
     * Starts with settings set to null. handleActivationUrl assigns config to it, and
     * showErrorDialog treats that assignment as the sign that a login was attempted.
     */
    public final SipRegistrationManager serviceBinding;
    /**
     * Built in a field initialiser, so it already exists when the constructor passes it to
     * SipRegistrationManager.
     */
    protected final Handler handler = new ProvisioningHandler(this);
    protected final Handler callbackHandler;
    /**
     * The iv and key strings are read from resources once. Their bytes are used directly as the
     * AES IV and key, so each must encode to 16 bytes.
     */
    protected final String iv;
    protected final String key;

    private final Uri loginUrl;
    /**
     * True from the moment an activation's credentials are applied until a login error arrives.
     * While it is true, further activation URLs are ignored.
     */
    final AtomicBoolean loginInProgress = new AtomicBoolean(false);

    WebView webView;
    RelativeLayout loadingLayout;
    ErrorDialog errorDialog;

    /**
     * Record which kinds of failure happened during the current attempt. handleActivationUrl
     * resets them, and reportProvisioningError reads them.
     */
    boolean sipError;
    boolean xmppError;
    boolean provisioningError = false;

    /**
     * Must run after the activity's layout is set, because it looks up rlLoading and webView and
     * calls them straight away. The result is set to REGISTER_CANCEL first, so leaving before
     * success reports a cancel. The loading layout stays visible until a normal page finishes
     * loading.
     */
    public ProvisioningWebController(
            Activity activity,
            Handler callbackHandler,
            AccountSettings config,
            Uri loginUrl) {
        this.activity = activity;
        this.callbackHandler = callbackHandler;
        this.config = config;
        this.iv = activity.getResources().getString(R.string.activation_decryption_iv);
        this.key = activity.getResources().getString(R.string.activation_decryption_key);
        this.serviceBinding =
                new SipRegistrationManager(activity, this.handler);
        this.loginUrl = loginUrl;

        this.activity.setResult(AppEvent.REGISTER_CANCEL.ordinal());
        loadingLayout = (RelativeLayout) this.activity.findViewById(R.id.rlLoading);
        loadingLayout.setVisibility(View.VISIBLE);

        webView = (WebView) this.activity.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // A loginUrl passed by the caller takes priority over the login URL from resources.
        if (this.loginUrl != null) {
            webView.loadUrl(this.loginUrl.toString());
        } else {
            webView.loadUrl(this.activity.getResources().getString(R.string.url_login));
        }
        // Every hook below calls isActivationUrl, so the redirect URL may reach
        // handleActivationUrl more than once. Only the first call gets through, because
        // loginInProgress is set once credentials are applied.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logInfo(ProvisioningWebController.this,
                        "shouldOverrideUrlLoading() url: %s", url);
                // Returning true stops the WebView from trying to load the custom-scheme URL
                // itself.
                return (isActivationUrl(url) || super.shouldOverrideUrlLoading(view, url));
            }

            @Override
            public final void onLoadResource(WebView view, String url) {
                boolean provisioningResult = isActivationUrl(url);
                Logger.logInfo(ProvisioningWebController.this,
                        "onLoadResource() url: %s, provisioningResult: %b",
                        url, provisioningResult);
            }

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.logInfo(ProvisioningWebController.this,
                        "onPageStarted: %s", url);
                // The base callback is skipped for activation URLs, which never become a real
                // page.
                if (isActivationUrl(url) == false) {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public final void onPageFinished(WebView view, String url) {
                // For the redirect URL, the loading layout stays up while the login runs instead
                // of the web view being revealed.
                if (!url.startsWith(ProvisioningWebController.this.activity
                        .getResources().getString(R.string.url_redirect_scheme))) {
                    showWebView();
                }
            }

            @Override
            public final void onReceivedSslError(
                    WebView view, SslErrorHandler handler, SslError error) {
                AppReset.isDebugBuild();
                Logger.logError(ProvisioningWebController.this, "Loading url failed with SSL Error!");
                // Cancelling makes the load fail rather than go on past the certificate error.
                handler.cancel();
            }

            private boolean isActivationUrl(String url) {
                if (url.startsWith(ProvisioningWebController.this.activity.getResources()
                        .getString(R.string.url_redirect_scheme))) {
                    Logger.logInfo(ProvisioningWebController.this,
                            "checkProvisioning found activation url: %s", url);
                    // Removes "<scheme>://" so that only the encoded payload is passed on. For
                    // example, "<scheme>://payload" becomes "payload". String.replace removes
                    // every occurrence of that text, not just a leading one.
                    handleActivationUrl(url.replace(
                            ProvisioningWebController.this.activity
                                    .getResources().getString(R.string.url_redirect_scheme) + "://", ""));
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Provisioning mode is released only when both SIP and XMPP have failed. A single failure
     * leaves it held.
     */
    private void reportProvisioningError() {
        if (sipError && xmppError)
            AppModeManager.getInstance().release(AppModeManager.AppMode.PROVISIONING);
    }

    /**
     * Returns without doing anything until serviceBinding.settings has been set by
     * handleActivationUrl. Before that point errors are only logged.
     */
    protected final void showErrorDialog(ErrorType errorType, String errorMsg) {
        boolean isBoundedToService = serviceBinding.settings != null;
        if (isBoundedToService == false) {
            Logger.logError(this, "Ignoring provisioning error because config hasn't been yet set, therefore no login was attempted!");
            return;
        }

        Logger.logError(this, "showErrorDialog errorDialogType: %s, errorMsg: %s", errorType, errorMsg);
        switch (errorType) {
            case SIP:
                sipError = true;
                break;
            case XMPP:
                xmppError = true;
                break;
            case PROVISIONING:
                provisioningError = true;
                break;
        }
        // An existing dialog is reused and the new text is appended to it, so SIP and XMPP errors
        // from one attempt are listed together. The dialog is shown again if it had been closed.
        if (this.errorDialog != null) {
            if (this.errorDialog.getDialog() != null) {
                this.errorDialog.appendMessage(errorMsg);
                if (this.errorDialog.getDialog().isShowing() == false) {
                    this.errorDialog.getDialog().show();
                }
            }
        } else {
            this.errorDialog = new ErrorDialog(this.activity, errorMsg);
            if (this.errorDialog.getDialog() != null) {
                Logger.logError(this, "showing dialog! %b", errorDialog == null);
                this.errorDialog.getDialog().show();
            }
        }
    }

    /**
     * Does the same view setup as the constructor: finds the views again, shows the loading
     * layout, loads the login URL and installs the same redirect-catching client.
     */
    private void initWebView() {
        loadingLayout = (RelativeLayout) activity.findViewById(R.id.rlLoading);
        loadingLayout.setVisibility(View.VISIBLE);

        webView = (WebView) activity.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        if (loginUrl != null) {
            webView.loadUrl(loginUrl.toString());
        } else {
            webView.loadUrl(activity.getResources().getString(R.string.url_login));
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logInfo(ProvisioningWebController.this,
                        "shouldOverrideUrlLoading() url: %s", url);
                return (isActivationUrl(url) || super.shouldOverrideUrlLoading(view, url));
            }

            @Override
            public final void onLoadResource(WebView view, String url) {
                boolean provisioningResult = isActivationUrl(url);
                Logger.logInfo(ProvisioningWebController.this,
                        "onLoadResource() url: %s, provisioningResult: %b",
                        url, provisioningResult);
            }

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.logInfo(ProvisioningWebController.this,
                        "onPageStarted: %s", url);
                if (isActivationUrl(url) == false) {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public final void onPageFinished(WebView view, String url) {
                if (!url.startsWith(ProvisioningWebController.this.activity
                        .getResources().getString(R.string.url_redirect_scheme))) {
                    showWebView();
                }
            }

            @Override
            public final void onReceivedSslError(
                    WebView view, SslErrorHandler handler, SslError error) {
                AppReset.isDebugBuild();
                Logger.logError(ProvisioningWebController.this, "Loading url failed with SSL Error!");
                handler.cancel();
            }

            private boolean isActivationUrl(String url) {
                if (url.startsWith(ProvisioningWebController.this.activity.getResources()
                        .getString(R.string.url_redirect_scheme))) {
                    Logger.logInfo(ProvisioningWebController.this,
                            "checkProvisioning found activation url: %s", url);
                    handleActivationUrl(url.replace(
                            ProvisioningWebController.this.activity
                                    .getResources().getString(R.string.url_redirect_scheme) + "://", ""));
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Like initWebView, but it does not touch the loading layout, so it only replaces the page and
     * its client.
     */
    private void reloadWebView() {

        webView = (WebView) activity.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        if (loginUrl != null) {
            webView.loadUrl(loginUrl.toString());
        } else {
            webView.loadUrl(activity.getResources().getString(R.string.url_login));
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logInfo(ProvisioningWebController.this,
                        "shouldOverrideUrlLoading() url: %s", url);
                return (isActivationUrl(url) || super.shouldOverrideUrlLoading(view, url));
            }

            @Override
            public final void onLoadResource(WebView view, String url) {
                boolean provisioningResult = isActivationUrl(url);
                Logger.logInfo(ProvisioningWebController.this,
                        "onLoadResource() url: %s, provisioningResult: %b",
                        url, provisioningResult);
            }

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.logInfo(ProvisioningWebController.this,
                        "onPageStarted: %s", url);
                if (isActivationUrl(url) == false) {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public final void onPageFinished(WebView view, String url) {
                if (!url.startsWith(ProvisioningWebController.this.activity
                        .getResources().getString(R.string.url_redirect_scheme))) {
                    showWebView();
                }
            }

            @Override
            public final void onReceivedSslError(
                    WebView view, SslErrorHandler handler, SslError error) {
                AppReset.isDebugBuild();
                Logger.logError(ProvisioningWebController.this, "Loading url failed with SSL Error!");
                handler.cancel();
            }

            private boolean isActivationUrl(String url) {
                if (url.startsWith(ProvisioningWebController.this.activity.getResources().getString(R.string.url_redirect_scheme))) {
                    Logger.logInfo(ProvisioningWebController.this,
                            "checkProvisioning found activation url: %s", url);
                    handleActivationUrl(url.replace(ProvisioningWebController.this.activity.getResources()
                            .getString(R.string.url_redirect_scheme) + "://", ""));
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Credentials are applied only when no login is running and processActivationUrl reports a
     * complete set. The web view is hidden behind the loading layout until ProvisioningHandler
     * calls showWebView on an error.
     */
    private void handleActivationUrl(String url) {
        if (!loginInProgress.get()) {
            boolean credentialsLoaded = processActivationUrl(url);
            if (credentialsLoaded) {
                this.loginInProgress.set(true);
                // config is shared with processActivationUrl, which has just filled it in.
                // Assigning it here is also what makes showErrorDialog start accepting errors.
                this.serviceBinding.settings = this.config;
                this.serviceBinding.applySettings();
                loadingLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);

                // Clears the failure flags and the dialog text, so a retry starts with no leftover
                // errors.
                sipError = false;
                xmppError = false;
                provisioningError = false;

                if (errorDialog != null) {
                    errorDialog.clearMessage();
                }
            }
        }
    }

    /**
     * Registration fails if autoLogin is on and SIP is not logged in, or if pushEnabled is on and
     * XMPP is not logged in. For example, with autoLogin on and SIP logged in, but pushEnabled on
     * and XMPP not logged in, the result is REGISTER_CANCEL. With both options off, it always
     * succeeds.
     */
    protected final void completeRegistration() {
        boolean fail = false;
        if (this.config.autoLogin) {
            AccountManager2.getInstance();
            fail = !AccountManager2.isSipLoggedIn();
        }
        if (this.config.pushEnabled) {
            AccountManager2.getInstance();
            if (!AccountManager2.isXmppLoggedIn()) {
                fail = true;
            }
        }

        if (fail) {
            AppConfig.getInstance().setAccountCreated(false);
            activity.setResult(AppEvent.REGISTER_CANCEL.ordinal());
        } else {
            // Only on success is the account marked as created and LOGIN_SUCCESS sent.
            // ProvisioningHandler then forwards the original success event as well.
            AppConfig.getInstance().setAccountCreated(true);
            activity.setResult(AppEvent.REGISTER_SUCCESS.ordinal());
            if (callbackHandler != null) {
                callbackHandler.sendMessage(
                        callbackHandler.obtainMessage(UiEvent.LOGIN_SUCCESS.ordinal()));
            }
        }
    }

    protected final void showWebView() {
        loadingLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    /**
     * Decoding runs in this order: URL-decode the payload, Base64-decode it, AES-decrypt it,
     * URL-decode the plaintext again, then split it into parameters. Any exception along the way,
     * such as bad Base64, a wrong padding or a parameter without "=", returns false with no
     * dialog.
     */
    protected boolean processActivationUrl(String url) {
        try {
            String encodedData = urlDecode(url);
            Logger.logInfo(this, "urlDecoded: %s", encodedData);
            String decriptedData = decrypt(this.key, encodedData);
            if (AppReset.isDebugBuild()) {
                // Only the length is logged, so the decrypted credentials never reach the log.
                Logger.logInfo(this, "decrypted: %d chars", decriptedData.length());
            }

            Map<String, String> params = parseParams(decriptedData);
            String username = params.get("username");
            String password = params.get("password");
            String server = params.get("server");
            String fsserver = params.get("fsurl");
            String country = params.get("country");

            // report missing credentials
            StringBuilder errorMsg = new StringBuilder();
            // Builds one message with a line for each missing field. For example, a missing
            // username and server give the two texts joined by a single newline.
            if (ValueChecks.isEmptyText(username))
                errorMsg.append(this.activity
                        .getString(R.string.bribevik_wizard_no_username));
            if (ValueChecks.isEmptyText(password)) {
                if (ValueChecks.hasText(errorMsg))
                    errorMsg.append("\n");
                errorMsg.append(this.activity
                        .getString(R.string.bribevik_wizard_no_password));
            }
            if (ValueChecks.isEmptyText(server)) {
                if (ValueChecks.hasText(errorMsg))
                    errorMsg.append("\n");
                errorMsg.append(this.activity
                        .getString(R.string.bribevik_wizard_no_server));
            }
            if (ValueChecks.hasText(errorMsg)) {
                // The old dialog text is cleared first, so the dialog lists only the fields
                // missing now.
                if (errorDialog != null) {
                    errorDialog.clearMessage();
                }
                showErrorDialog(ErrorType.PROVISIONING, errorMsg.toString());
            }

            // Whatever values are present are still copied, even when another field is missing.
            // The same trimmed username and password are used for both SIP and XMPP.
            if (username != null) {
                this.config.xmppUsername = username.trim();
                this.config.sipUsername = username.trim();
            }
            if (password != null) {
                this.config.sipPassword = password.trim();
                this.config.xmppPassword = password.trim();
            }
            if (server != null) {
                this.config.sipServer = server.trim();
                this.config.xmppServer = server.trim();
            }
            // A proxy already stored in AppSettings wins. Otherwise the proxy is the SIP server
            // that was just parsed.
            this.config.sipProxyServers = ValueChecks.hasText(AppSettings.getInstance().getProxyServer()) ?
                    AppSettings.getInstance().getProxyServer() : this.config.sipServer;
            if (ValueChecks.hasText(fsserver))
                AppConfig.getInstance().setStringById(R.string.url_filesharing, fsserver);
            if (ValueChecks.hasText(country))
                AppConfig.getInstance().setStringById(R.string.country_2_letter_code, country.toUpperCase());

            // SIP params sanity
            return (ValueChecks.hasText(username) && ValueChecks.hasText(password) && ValueChecks.hasText(server));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * URLDecoder turns "+" into a space. Any "+" characters in the Base64 payload must therefore
     * arrive as "%2B", or decryption will fail.
     */
    protected String urlDecode(String url) throws UnsupportedEncodingException {
        return URLDecoder.decode(url, StandardCharsets.UTF_8.name());
    }

    /**
     * The key must encode to exactly 16 UTF-8 bytes, or IllegalArgumentException is thrown. The IV
     * bytes use the default charset and must also be 16 bytes for CBC, or init throws. The output
     * is Base64 with DEFAULT flags, which can contain line breaks.
     */
    private String encrypt(String key, String data)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8.name());
        if (keyBytes.length == 16) {
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(this.iv.getBytes()));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] encoded = Base64.encode(encrypted, Base64.DEFAULT);
            return new String(encoded, StandardCharsets.UTF_8);
        } else {
            throw new IllegalArgumentException("Invalid key size.");
        }
    }

    protected final String decrypt(String key, String data)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Base64.decode throws IllegalArgumentException on malformed input; processActivationUrl
        // catches it.
        byte[] encrypted = Base64.decode(data.getBytes(), Base64.DEFAULT);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        if (keyBytes.length == 16) {
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(this.iv.getBytes()));
            byte[] decrypted = cipher.doFinal(encrypted);
            // The decrypted text is itself form-encoded and is decoded once more. For example,
            // "username=a%40b" becomes "username=a@b" before parseParams splits it.
            return URLDecoder.decode(
                    new String(decrypted, StandardCharsets.UTF_8),
                    StandardCharsets.UTF_8.name());
        } else {
            throw new IllegalArgumentException("Invalid key size.");
        }
    }

    /**
     * Splits on "&" and then at the first "=" in each piece, so "password=b=c" maps password to
     * "b=c". A repeated key overwrites the earlier value but keeps its first position. A piece
     * without "=", including the empty input "", makes substring(0, -1) throw.
     */
    protected static Map<String, String> parseParams(String data) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String keyValue : data.split("&")) {
            int index = keyValue.indexOf("=");
            result.put(keyValue.substring(0, index), keyValue.substring(index + 1));
        }
        return result;
    }

    private void stopService() {
        if (this.serviceBinding != null) {
            this.serviceBinding.start();
        }
    }

    /**
     * Call this when the hosting activity goes away. It unbinds the service only if it is bound
     * and unregisters the broadcast receiver. The exception Android throws for a receiver that was
     * never registered is ignored.
     */
    public void release() {
        if (this.serviceBinding != null) {
            SipRegistrationManager binding = this.serviceBinding;
            try {
                if (binding.serviceBound) {
                    binding.activity.unbindService(binding.serviceConnection);
                    binding.serviceBound = false;
                }
            } catch (Exception e) {
                Logger.logWarnDetailed(binding, e, "Unable to unbind Service");
            }
            try {
                binding.activity.unregisterReceiver(binding.registrationReceiver);
            } catch (Exception e) {
                // ignored
            }
            // Also drops the binding's event subscription, so no later events reach it.
            EventBroadcaster.unregisterIfNeeded(binding);
        }
        // Only a dialog that is currently showing is dismissed and its reference dropped. A hidden
        // dialog object is kept.
        if (this.errorDialog != null
                && this.errorDialog.getDialog() != null
                && this.errorDialog.getDialog().isShowing()) {
            this.errorDialog.getDialog().dismiss();
            this.errorDialog = null;
        }
    }

}
