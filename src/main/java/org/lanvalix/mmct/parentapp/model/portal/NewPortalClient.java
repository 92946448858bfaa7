package org.lanvalix.mmct.parentapp.model.portal;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OkHttp client behind PortalAdapter. Every request is a POST whose callback runs on the main
 * thread. Results follow PortalClient's conventions and use its error code constants: errorCode 0
 * for an unknown failure or a body that is not a JSON object, -1 for no connection, -2 for a
 * timeout, and the HTTP status for any reply other than 200. Cookies are kept in memory for the
 * life of the client and sent with every later request.
 */
public class NewPortalClient {
    private static final String TAG = NewPortalClient.class.getSimpleName();

    // The same limit as PortalClient, for connecting, reading and writing.
    private static final int DEFAULT_TIMEOUT = 60000;

    private final OkHttpClient client;
    private final MemoryCookieJar cookieJar = new MemoryCookieJar();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Call> callSet = new CopyOnWriteArraySet<>();

    public NewPortalClient() {
        client = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Sends json as the text field "data" (left out when json is null), and formParams and
     * rawFormFields as plain fields. A non-null fileMap (field name to local file path) makes the
     * body multipart/form-data with one file part per entry, even when the map is empty; otherwise
     * the body is UTF-8 application/x-www-form-urlencoded.
     */
    public void request(String url, JSONObject json, HashMap<String, String> formParams,
                        HashMap<String, String> rawFormFields, HashMap<String, String> fileMap,
                        final ClientCallback callback) {
        RequestBody body;
        if (fileMap != null) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (json != null) {
                builder.addFormDataPart("data", json.toString());
            }
            addFields(builder, formParams);
            addFields(builder, rawFormFields);
            for (Map.Entry<String, String> entry : fileMap.entrySet()) {
                File file = new File(entry.getValue());
                String mime = URLConnection.guessContentTypeFromName(file.getName());
                if (mime == null) {
                    mime = "application/octet-stream";
                }
                builder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(MediaType.parse(mime), file));
            }
            body = builder.build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            if (json != null) {
                builder.add("data", json.toString());
            }
            addFields(builder, formParams);
            addFields(builder, rawFormFields);
            body = builder.build();
        }

        Call call = client.newCall(new Request.Builder().url(url).post(body).build());
        // Tracking starts before the call is queued so that cancelTasks can reach it. A cancelled
        // call never reaches its callback.
        callSet.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    e.printStackTrace();
                }
                deliver(call, errorResult(e), callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ClientResult result;
                try {
                    if (response.code() == 200) {
                        result = new ClientResult(response.body().string());
                    } else {
                        result = new ClientResult(response.code(), response.message());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result = errorResult(e);
                } finally {
                    response.close();
                }
                deliver(call, result, callback);
            }
        });
    }

    private static void addFields(MultipartBody.Builder builder, HashMap<String, String> fields) {
        if (fields != null) {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
    }

    private static void addFields(FormBody.Builder builder, HashMap<String, String> fields) {
        if (fields != null) {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
    }

    private void deliver(final Call call, final ClientResult result, final ClientCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callSet.remove(call);
                if (!call.isCanceled() && callback != null) {
                    callback.handleResult(result);
                }
            }
        });
    }

    /**
     * Maps a transport failure the way PortalClient does; SSL failures count as timeouts.
     */
    private static ClientResult errorResult(IOException e) {
        if (e instanceof SocketTimeoutException || e instanceof SSLException) {
            return new ClientResult(PortalClient.ERROR_CODE_CONNECTION_TIMEOUT);
        } else if (e instanceof ConnectException) {
            return new ClientResult(PortalClient.ERROR_CODE_NO_CONNECTION);
        } else if (e instanceof UnknownHostException) {
            // A root cause whose message contains ETIMEDOUT counts as a timeout, anything else as
            // no connection.
            Throwable cause = e.getCause();
            if (cause != null) {
                while (cause.getCause() != null) cause = cause.getCause();
                String message = cause.getMessage();
                if (message != null && message.contains("ETIMEDOUT")) {
                    return new ClientResult(PortalClient.ERROR_CODE_CONNECTION_TIMEOUT);
                }
            }
            return new ClientResult(PortalClient.ERROR_CODE_NO_CONNECTION);
        }
        return new ClientResult(PortalClient.ERROR_CODE_UNKNOWN, e.getMessage());
    }

    /**
     * Every cookie held, for any host.
     */
    public List<Cookie> getCookies() {
        return cookieJar.getCookies();
    }

    public void debugPrintCookies() {
        for (Cookie cookie : cookieJar.getCookies()) {
            Log.d(TAG, cookie.toString());
        }
    }

    public synchronized void cancelTasks() {
        Log.d(TAG, "cancelTasks: " + callSet.size());
        for (Call call : callSet) {
            call.cancel();
        }
        callSet.clear();
    }

    /**
     * On success jsonObj is set and errorCode is still 0, the same value as ERROR_CODE_UNKNOWN, so
     * check jsonObj before errorCode. xmlResult holds the body of a 200 reply as text.
     */
    public static class ClientResult {
        public JSONObject jsonObj;
        public String xmlResult;
        public int errorCode;
        public String errorReason = "";

        public ClientResult(int errorCode) {
            this.errorCode = errorCode;
        }

        /**
         * A body that is not a JSON object leaves jsonObj null and errorCode 0.
         */
        public ClientResult(String body) {
            xmlResult = body;
            try {
                jsonObj = new JSONObject(body);
            } catch (JSONException e) {
                // Expected for the uHub XML replies, which are read from xmlResult.
            }
        }

        /**
         * errorReason is null when the exception had no message.
         */
        public ClientResult(int errorCode, String errorReason) {
            this(errorCode);
            this.errorReason = errorReason;
        }
    }

    public interface ClientCallback {
        void handleResult(ClientResult result);
    }

    /**
     * Keeps cookies in memory only. A new cookie replaces the one with the same name, domain and
     * path, and an expired one removes it.
     */
    private static class MemoryCookieJar implements CookieJar {
        private final List<Cookie> cookies = new ArrayList<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
            long now = System.currentTimeMillis();
            for (Cookie cookie : newCookies) {
                Iterator<Cookie> it = cookies.iterator();
                while (it.hasNext()) {
                    Cookie old = it.next();
                    if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                            && old.path().equals(cookie.path())) {
                        it.remove();
                    }
                }
                if (cookie.expiresAt() > now) {
                    cookies.add(cookie);
                }
            }
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            long now = System.currentTimeMillis();
            List<Cookie> result = new ArrayList<>();
            Iterator<Cookie> it = cookies.iterator();
            while (it.hasNext()) {
                Cookie cookie = it.next();
                if (cookie.expiresAt() <= now) {
                    it.remove();
                } else if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
            return result;
        }

        synchronized List<Cookie> getCookies() {
            return new ArrayList<>(cookies);
        }
    }
}
