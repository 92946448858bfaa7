/*
 * Sends JSON requests to a server as form posts on background threads and hands each outcome,
 * either parsed JSON or an error code, to a callback the caller supplies. The constructor builds
 * one HTTP client that every request shares, with a thread-safe connection manager, an HTTPS
 * scheme and 60-second timeouts. request() wraps doPost() in an AsyncTask that runs on the shared
 * thread pool. Each started task stays in taskSet from onPreExecute until onPostExecute, so
 * cancelTasks() can cancel the pending ones, whose callbacks then do not run. Network exceptions
 * are turned into error constants in ClientResult instead of being thrown.
 */
package org.lanvalix.mmct.parentapp.model.portal;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class PortalClient
{
    private static final String TAG = PortalClient.class.getSimpleName();

    /**
     * Of these constants, only ERROR_CODE_UNKNOWN, ERROR_CODE_NO_CONNECTION and
     * ERROR_CODE_CONNECTION_TIMEOUT are set by this class, and only inside doPost(); none of the
     * others is referenced here.
     */
    public static final int ERROR_CODE_UNKNOWN = 0;
    public static final int ERROR_CODE_NO_CONNECTION = -1;
    public static final int ERROR_CODE_CONNECTION_TIMEOUT = -2;
    public static final int ERROR_CODE_INVALID_ARGUMENT = 22;
    public static final int ERROR_CODE_PERMISSION_DENIED = 13;

    public static final int ERROR_CODE_OPERATION_NOT_PERMITTED = 5242881;
    public static final int ERROR_CODE_INVALID_DATA = 5242882;
    public static final int ERROR_CODE_STUDENT_ERROR = 5242883;
    public static final int ERROR_CODE_PARENT_ERROR = 5242884;
    public static final int ERROR_CODE_VERIFY_FAILED = 5242885;
    public static final int ERROR_CODE_PARENT_ACCOUNT_USED = 5242886;
    public static final int ERROR_CODE_NO_SUBSCRIPTION = 5242887;
    public static final int ERROR_CODE_NO_RELATION = 5242888;
    public static final int ERROR_CODE_NO_SCHOOL = 5242889;
    public static final int ERROR_CODE_UNKNOWN_ERROR = 5242890;

    public static final int ERROR_CODE_NO_SUCH_NOTICE = 5308418;
    public static final int ERROR_CODE_DEADLINE_ERROR = 5308419;

    public static final int ERROR_CODE_NO_MOBILE_NUMBER = 6291457;
    public static final int ERROR_CODE_INVALID_PASSCODE = 6291458;
    public static final int ERROR_CODE_PASSCODE_EXPIRED = 6291459;
    public static final int ERROR_CODE_MOBILE_IS_REGISTERED = 6291460;
    public static final int ERROR_CODE_PASSCODE_NOT_SENT_OUT = 6291461;
    public static final int ERROR_CODE_LOGIN_FAILED = 112;
    public static final int ERROR_CODE_INVALID_PASSWORD = 196622;

    public static final int INVALID_PARENT_LOGIN_OR_PASSWORD = 1013;
    public static final int SUBNOTICE_REPLY_IS_MISSING = 1615855617;
    public static final int INVALID_SUBNOTICE_REPLY = 1615855618;

    /**
     * Stays null if the constructor's setup throws before the client is assigned; doPost() then
     * returns null and callbacks receive null.
     */
    private DefaultHttpClient client;
    private static final int DEFAULT_TIMEOUT = 60000;
    /**
     * A copy-on-write set, so cancelTasks() iterates a snapshot while tasks finishing on the main
     * thread add or remove themselves.
     */
    private CopyOnWriteArraySet<AsyncTask<Void,Void,ClientResult>> taskSet;

    public PortalClient()
    {
        try
        {
            // Passing null key managers, trust managers and random source makes the context use
            // the platform defaults.
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            // Both socket-creation overrides delegate to sslContext's factory, so the connections
            // this scheme opens are made by that context.
            final SSLSocketFactory sf = new SSLSocketFactory(keyStore) {
                @Override
                public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
                        throws IOException, UnknownHostException {
                    return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
                }

                @Override
                public Socket createSocket() throws IOException {
                    return sslContext.getSocketFactory().createSocket();
                }
            };
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            this.client = new DefaultHttpClient();
            final ClientConnectionManager ccm = this.client.getConnectionManager();
            final HttpParams params = this.client.getParams();
            // The first client only supplies default params and a scheme registry; rebuilding on a
            // ThreadSafeClientConnManager lets tasks running in parallel on the thread pool share
            // one client.
            this.client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, ccm.getSchemeRegistry()), params);
            this.client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, 443));

            // 指定连接过程的超时时间
            this.client.getParams().setIntParameter("http.connection.timeout", DEFAULT_TIMEOUT);
            // 指定传输过程的超时时间
            this.client.getParams().setIntParameter("http.socket.timeout", DEFAULT_TIMEOUT);
        }
        catch (Exception e)
        {
            // A failure is only printed, so a partly built client may remain; construction itself
            // never throws.
            e.printStackTrace();
        }
        // Created outside the try so that request() and cancelTasks() always have a set, even when
        // the client setup failed.
        taskSet = new CopyOnWriteArraySet<AsyncTask<Void, Void, ClientResult>>();
    }

    /**
     * Runs on a worker thread. It returns a result holding the parsed body on HTTP 200, the status
     * code and reason phrase on any other status, or a mapped error constant on an exception. For
     * example, a 404 yields errorCode 404 with the server's reason phrase.
     */
    private ClientResult doPost(String url, JSONObject param)
    {
        if(client != null)
        {
            try
            {
                HttpPost post = new HttpPost(url);
                // The JSON is sent as a single form field named data; a null or empty object sends
                // a POST with no body.
                if(param != null && param.length() > 0)
                {
                    final List<NameValuePair> pairs = Arrays.
                            <NameValuePair>asList(new BasicNameValuePair("data", param.toString()));
                    post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                }
                HttpResponse hres = client.execute(post);

                // A success result leaves errorCode at 0, the same value as ERROR_CODE_UNKNOWN, so
                // a non-null jsonObj is what tells success apart.
                if(hres.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                {
                	InputStream inputStream = hres.getEntity().getContent();
                	ByteArrayOutputStream result = new ByteArrayOutputStream();
                	byte[] buffer = new byte[1024];
                	int length = 0;
                	while ((length = inputStream.read(buffer)) != -1) {
                	    result.write(buffer, 0, length);
                	}
                	// ByteArrayOutputStream.toString() decodes with the platform default charset.
                	String responseStr = result.toString();
                    return new ClientResult(responseStr);
                }
                // Reading out the entity frees the pooled connection for the next request.
                if (hres.getEntity() != null)
                    hres.getEntity().consumeContent();
                return new ClientResult(hres.getStatusLine().getStatusCode(),
                                        hres.getStatusLine().getReasonPhrase());
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // SSL handshake failures are reported as timeouts, together with connect and read
                // timeouts.
                if (e instanceof ConnectTimeoutException ||
                    e instanceof SocketTimeoutException ||
                    e instanceof SSLException)
                {
                    return new ClientResult(ERROR_CODE_CONNECTION_TIMEOUT);
                }
                else if (e instanceof HttpHostConnectException)
                {
                    return new ClientResult(ERROR_CODE_NO_CONNECTION);
                }
                else if (e instanceof UnknownHostException)
                {
                    // The root cause's message is checked for ETIMEDOUT so that a DNS lookup that
                    // timed out counts as a timeout; any other unknown host counts as no
                    // connection.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        while (cause.getCause() != null) cause = cause.getCause();
                        String message = cause.getMessage();
                        if (message != null && message.contains("ETIMEDOUT")) {
                            return new ClientResult(ERROR_CODE_CONNECTION_TIMEOUT);
                        }
                    }
                    return new ClientResult(ERROR_CODE_NO_CONNECTION);
                }
                else
                {
                    return new ClientResult(ERROR_CODE_UNKNOWN, e.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * Must be called on the main thread, because executeOnExecutor runs onPreExecute on the
     * calling thread. The callback runs on the main thread and may receive null when the client
     * was never built.
     */
    public void request(final String url, final JSONObject jsonObj, final ClientCallback callback)
    {
        AsyncTask<Void,Void,ClientResult> task = new AsyncTask<Void,Void,ClientResult>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                taskSet.add(this);
            }

            @Override
            protected ClientResult doInBackground(Void... params)
            {
                return doPost(url, jsonObj);
            }

            @Override
            protected void onPostExecute(ClientResult clientResult)
            {
                // Only reached when the task was not cancelled; cancelled tasks go to onCancelled
                // instead, so their callbacks are skipped.
                taskSet.remove(this);
                if(callback != null)
                    callback.handleResult(clientResult);
            }
        };
        // The thread pool executor lets several requests run at once instead of one after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A non-static inner class, so every instance belongs to a PortalClient.
     */
    public class ClientResult
    {
        public JSONObject jsonObj;
        public int errorCode;
        public String errorReason = "";

        public ClientResult(int errorCode)
        {
            this.errorCode = errorCode;
        }

        /**
         * If the body is not valid JSON, jsonObj stays null and errorCode stays 0, so the caller
         * sees neither data nor a specific error.
         */
        public ClientResult(String jsonStr)
        {
            try
            {
                jsonObj = new JSONObject(jsonStr);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        public ClientResult(int errorCode, String errorReason)
        {
            this(errorCode);
            this.errorReason = errorReason;
        }
    }

    public interface ClientCallback
    {
        public void handleResult(PortalClient.ClientResult result);
    }

    public void debugPrintCookies()
    {
        // Needs the client to have been built by the constructor.
        List<Cookie> cookies = client.getCookieStore().getCookies();
        for(Cookie cookie : cookies)
        {
            Log.d(TAG, cookie.toString());
        }
    }

    public synchronized void cancelTasks()
    {
        Log.d(TAG, "cancelTasks: "+taskSet.size());
        for (AsyncTask<Void,Void,ClientResult> task : taskSet)
        {
            // Passing true interrupts a running doInBackground, which may stop the HTTP call that
            // is under way.
            task.cancel(true);
        }
        // Clearing is needed because cancelled tasks never reach onPostExecute, where they would
        // remove themselves.
        taskSet.clear();
    }
}
