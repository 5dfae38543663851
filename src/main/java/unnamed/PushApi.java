/*
 * Sends form-encoded POSTs with OkHttp and reduces the outcome to a simple result. Both methods
 * call execute, which blocks the calling thread until the server answers, and each builds a fresh
 * client per call. Every exception is swallowed: the stack trace is printed and the method returns
 * false or null. Once a response body has been obtained, finally closes it on every path.
 */
package unnamed;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import net.vtr.softphone.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PushApi {
    /**
     * Returns true only for status 200, so other 2xx codes such as 201 count as failure. An empty
     * URL or id returns false without any request. The form carries the id together with the SIP
     * username, server and password read from AppSettings.
     */
    public static boolean sendRegistrationId(String registrationUrl, String registrationId) {
        if (ValueChecks.hasText(registrationUrl) && ValueChecks.hasText(registrationId)) {
            ResponseBody httpBody = null;

            try {
                OkHttpClient client = buildHttpClient();
                FormBody requestBody = new FormBody.Builder()
                        .add("regId", registrationId)
                        .add("username", AppSettings.getInstance().getString("sip_username"))
                        .add("domain", AppSettings.getInstance().getString("sip_server"))
                        .add("password", AppSettings.getInstance().getString("sip_password"))
                        .build();

                Request httpRequest = new Request.Builder().url(registrationUrl)
                        .method("POST", requestBody)
                        .build();

                Response httpResponse = client.newCall(httpRequest).execute();
                httpBody = httpResponse.body();

                Logger.logInfo(PushApi.class, "API Response from %s, code: %d, message: %s", registrationUrl, httpResponse.code(), httpBody);

                return httpResponse.code() == 200;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpBody != null) {
                    httpBody.close();
                }
            }
        }

        return false;
    }

    /**
     * Sends only when the push token config string has text, but posts to the in-app billing URL.
     * Returns the response text, or null when the token is empty or anything throws.
     */
    public static String sendPayload(String payload) {
        if (ValueChecks.hasText(AppConfig.getInstance().getStringById(R.string.gcm_push_token))) {
            String inAppBillingUrl = AppConfig.getInstance().getStringById(R.string.url_in_app_billing);
            ResponseBody httpBody = null;

            try {
                OkHttpClient client = buildHttpClient();
                FormBody requestBody = new FormBody.Builder()
                        .add("data", payload)
                        .build();

                Request httpRequest = new Request.Builder().url(inAppBillingUrl)
                        .method("POST", requestBody)
                        .build();

                Response httpResponse = client.newCall(httpRequest).execute();
                httpBody = httpResponse.body();
                // Read before finally closes the body; a response without a body throws here and
                // ends in the null return.
                return httpBody.string();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpBody != null) {
                    httpBody.close();
                }
            }
        }

        return null;
    }

    /**
     * A new default client per request; the checked exceptions in the signature are absorbed by
     * both callers' try blocks.
     */
    private static OkHttpClient buildHttpClient() throws KeyManagementException, NoSuchAlgorithmException {
        return new OkHttpClient();
    }
}
