/*
 * Moves files over HTTP with OkHttp. Uploads send a multipart POST with one "file" part and return
 * the "path" string from the JSON reply; downloads send a GET with Basic credentials and return
 * the body as a stream. An optional ProgressListener is attached through an interceptor that
 * replaces the response body with a ProgressRequestBody, so progress counts response bytes as they
 * are read. newClient decides, from the account's test mode, whether the client gets an explicit
 * TLS setup.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTransfer {
    /**
     * Sends no Authorization header. A reply with an empty body gives null, and a non-JSON reply
     * or one without "path" throws JSONException.
     */
    private static String uploadFileAnonymous(String uploadUrl, String fileType, File file) throws IOException, JSONException {
        OkHttpClient httpClient = newClient().build();
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(fileType), file)).build();
        Request request = new Request.Builder().url(uploadUrl).method("POST", requestBody).build();
        Call call = httpClient.newCall(request);
        Response response = call.execute();
        String url = null;
        if (response != null && response.body() != null) {
            // string() reads the whole body and closes it.
            String obj = response.body().string();
            Logger.logInfo(HttpTransfer.class, "File Upload Result: %s", obj);

            if (ValueChecks.hasText(obj)) {
                url = new JSONObject(obj).getString("path");
            }
        }

        return url;
    }

    /**
     * Passes the request on unchanged and swaps in a body that reports each chunk read from the
     * response.
     */
    private static Response wrapUploadResponseAuthed(ProgressRequestBody.ProgressListener progressListener, Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response originalResponse = chain.proceed(originalRequest);
        Response.Builder responseBuilder = originalResponse.newBuilder();
        responseBuilder.body(new ProgressRequestBody(originalResponse.body(), progressListener));
        return responseBuilder.build();
    }

    /**
     * Authenticated upload with no progress reporting.
     */
    private static String uploadFileWithAuth(String uploadUrl, String fileType, File file, String username, String password) throws IOException, JSONException {
        return uploadFile(uploadUrl, fileType, file, username, password, null);
    }

    public static String uploadFile(String uploadUrl, String fileType, File file, String username, String password, ProgressRequestBody.ProgressListener progressListener) throws IOException, JSONException {
        // Produces the "Basic <base64 of username:password>" header value sent below.
        String credentials = Credentials.basic(username, password);

        OkHttpClient.Builder httpClientBuilder = newClient();

        if (progressListener != null) {
            // Added as an application interceptor, so it wraps the final response and the listener
            // fires while string() reads the reply.
            httpClientBuilder.addInterceptor(chain -> wrapUploadResponse(progressListener, chain));
        }

        OkHttpClient httpClient = httpClientBuilder.build();

        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(fileType), file)).build();
        Request request = new Request.Builder().header("Authorization", credentials).url(uploadUrl).method("POST", requestBody).build();
        Call call = httpClient.newCall(request);
        Response response = call.execute();
        String url = null;

        if (response != null && response.body() != null) {
            String obj = response.body().string();
            Logger.logInfo(HttpTransfer.class, "File Upload Result: %s", obj);

            if (ValueChecks.hasText(obj)) {
                url = new JSONObject(obj).getString("path");
            }
        }

        return url;
    }

    private static Response wrapUploadResponse(ProgressRequestBody.ProgressListener progressListener, Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response originalResponse = chain.proceed(originalRequest);
        Response.Builder responseBuilder = originalResponse.newBuilder();
        responseBuilder.body(new ProgressRequestBody(originalResponse.body(), progressListener));
        return responseBuilder.build();
    }

    private static InputStream downloadFile(String requestUrl, String username, String password) {
        return downloadFile(requestUrl, username, password, null);
    }

    /**
     * Returns the body stream only for a 2xx response with a body; any other response is closed
     * and null is returned. Exceptions are printed and also give null. The caller owns the
     * returned stream and should close it to release the connection.
     */
    public static InputStream downloadFile(String requestUrl, String username, String password, final ProgressRequestBody.ProgressListener progressListener) {
        InputStream inputStream = null;
        try {
            String credentials = Credentials.basic(username, password);
            OkHttpClient.Builder httpClientBuilder = newClient();

            if (progressListener != null) {
                httpClientBuilder.addInterceptor(chain -> wrapProgressResponse(progressListener, chain));
            }

            Request request = new Request.Builder().header("Authorization", credentials).url(requestUrl).method("GET", null).build();
            Call call = httpClientBuilder.build().newCall(request);
            Response response = call.execute();

            if (response != null && response.isSuccessful() && response.body() != null) {
                inputStream = response.body().source().inputStream();
            } else if (response != null) {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    private static Response wrapProgressResponse(ProgressRequestBody.ProgressListener progressListener, Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response originalResponse = chain.proceed(originalRequest);
        Response.Builder responseBuilder = originalResponse.newBuilder();
        responseBuilder.body(new ProgressRequestBody(originalResponse.body(), progressListener));
        return responseBuilder.build();
    }

    /**
     * In test mode the builder gets the explicit TLS setup from newDefaultTrustClient; otherwise
     * OkHttp's defaults apply.
     */
    private static OkHttpClient.Builder newClient() {
        if (AccountManager2.getInstance().isTestMode()) {
            return newDefaultTrustClient();
        }
        return new OkHttpClient.Builder();
    }

    private static OkHttpClient.Builder newDefaultTrustClient() {
        try {
            // Use the platform's default trust managers to validate certificate chains
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // Install the default trust managers
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            // Create an ssl socket factory with the default trust managers
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            X509TrustManager trustManager = null;
            // OkHttp needs the X509TrustManager that matches the socket factory; the first one
            // found is used.
            for (TrustManager tm : trustManagers) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            if (sslSocketFactory == null) {
                throw new NullPointerException("sslSocketFactory == null");
            }
            if (trustManager == null) {
                throw new NullPointerException("trustManager == null");
            }
            builder.sslSocketFactory(sslSocketFactory, trustManager);
            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same request as uploadFileAnonymous: a multipart POST without credentials whose reply is
     * parsed for "path".
     */
    private static String uploadFileNoAuth(String uploadUrl, String fileType, File file) throws IOException, JSONException {
        OkHttpClient httpClient = newClient().build();
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(fileType), file)).build();
        Request request = new Request.Builder().url(uploadUrl).method("POST", requestBody).build();
        Call call = httpClient.newCall(request);
        Response response = call.execute();
        String url = null;
        if (response != null && response.body() != null) {
            String obj = response.body().string();
            Logger.logInfo(HttpTransfer.class, "File Upload Result: %s", obj);

            if (ValueChecks.hasText(obj)) {
                url = new JSONObject(obj).getString("path");
            }
        }

        return url;
    }
}
