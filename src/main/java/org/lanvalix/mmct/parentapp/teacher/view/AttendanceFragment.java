/*
 * Shows the teacher attendance web page inside a WebView that is signed in with the app's portal
 * session. Setup in onViewCreated copies the portal cookies into the WebView cookie store, exposes
 * a JavaScript bridge, and loads the per-user attendance URL. CustomViewClient keeps navigation
 * inside the WebView, shows a progress dialog while the attendance pages load, and toggles the
 * action-bar up button. Back presses from the key listener and the home item both go through
 * onBackPress, which either closes a page popup or asks before stepping back a level. The cookie
 * store is cleared again in onDestroy.
 */
package org.lanvalix.mmct.parentapp.teacher.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.pccw.hktedu.parentapp.R;

import java.util.List;

import okhttp3.Cookie;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;
import org.lanvalix.mmct.parentapp.utils.DialogUtils;
import org.lanvalix.mmct.parentapp.view.SwipeRefreshChildView;

public class AttendanceFragment extends BaseFragment {

    private WebView mWebView;

    /**
     * Both URLs are read from the application singleton when the fragment instance is constructed,
     * before any view exists.
     */
    private String url_attendance_main = ParentApp.getInstance().getAttendanceMainUrl();
    private String url_attendance = ParentApp.getInstance().getAttendanceUrl();
    /**
     * Filled in onViewCreated and reused by the redirect and back-navigation logic as the entry
     * page to return to.
     */
    private String pageUrl = "";

    private ProgressDialog mProgressDialog;
    /**
     * Set when shouldOverrideUrlLoading starts a new load and cleared in onPageStarted, so
     * onPageFinished can skip dismissing the progress dialog for the page that was navigated away
     * from.
     */
    private boolean isRedirected;
    /**
     * Written only by the page through the JavaScript bridge, and read and reset by onBackPress.
     */
    private boolean isDialogShowing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_teacher_attendance, container, false);
        mWebView = rootView.findViewById(R.id.webview);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The login name is appended as a further query parameter, so the configured attendance
        // URL is expected to already contain a query string.
        pageUrl = url_attendance + "&user=" + ParentApp.getInstance().getMyself().getLoginName() + "";

        // The sync manager has to exist before syncCookie, onResume and onStop call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(getActivity());
        // Cookies are copied before loadUrl so that the first request already carries the portal
        // session.
        syncCookie(url_attendance_main);

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Back is handled, so a single press is not processed twice;
                // returning onBackPress's result lets the host activity handle Back when the
                // WebView has nothing to go back to.
                if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode()== KeyEvent.KEYCODE_BACK) {
                    return onBackPress();
                }
                return false;
            }
        });

        // The page reaches this bridge as window.Android and uses changeDialogStatus to report
        // whether its popup is open.
        mWebView.addJavascriptInterface(new JavaScriptFunction(), "Android");
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // Cached copies are used whenever they exist, even if stale, and the network is used only
        // on a cache miss.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        setMixedContentMode();
        mWebView.setWebViewClient(new CustomViewClient());
        mWebView.loadUrl(pageUrl);

    }

    private void setMixedContentMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Block http resources from loading inside https pages
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The boolean result is ignored here, and the item is still passed on to super.
            onBackPress();
        }
        return super.onOptionsItemSelected(item);
    }

    class CustomViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Delegating returns the default result, so the WebView fetches every resource itself.
            return super.shouldInterceptRequest(view, url);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A navigation to a host starting with "login." is not followed: cookies are copied
            // again and the attendance entry page is loaded in its place.
            if (url.startsWith("https://login.")) {
                syncCookie(url_attendance_main);
                view.loadUrl(pageUrl);
            } else {
                view.loadUrl(url);
            }
            isRedirected = true;
            // Returning true after loading the URL manually keeps every link inside this WebView
            // instead of handing it to another app.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only the entry page and pages under the main attendance URL hide the up button and
            // show the spinner; any other page shows the up button instead.
            if (url.equals(pageUrl) || url.contains(url_attendance_main)) {
                displayBackButton(false);
                // This check prevents a second progress dialog from being stacked when several
                // loads start back to back.
                if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                    mProgressDialog = ProgressDialog.show(getActivity(), null, null, true, false);
                    mProgressDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                    mProgressDialog.setContentView(R.layout.progressdialog);
                }
            } else {
                displayBackButton(true);
            }
            isRedirected = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (!isRedirected && mProgressDialog != null && mProgressDialog.isShowing()) {
                DialogUtils.dismiss(mProgressDialog);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handling cancels the load when an SSL error occurs.
            super.onReceivedSslError(view, handler, error);
        }
    }

    private void displayBackButton(final boolean visibility) {
        // The action-bar change is posted through the WebView's message queue and assumes the host
        // activity is an AppCompatActivity with a support action bar.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(visibility);
            }
        });

    }

    @Override
    public void onDestroy() {
        // removeAllCookie clears every cookie in the shared WebView store, not only the attendance
        // site's cookies.
        removeCookie();
        mWebView.clearCache(true);
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    public boolean onBackPress() {
        // When the page has reported an open popup, Back calls the page's close_popup_eyeball
        // function and consumes the event.
        if (isDialogShowing) {
            isDialogShowing = false;
            mWebView.evaluateJavascript("javascript:close_popup_eyeball()", null);
            return true;
        }
        if (mWebView.canGoBack()) {
            // Reads the value of the first element with class page_index. evaluateJavascript
            // delivers it JSON-encoded, so a value of 2 arrives as "\"2\"", and once the quotes
            // are stripped it parses to 2.
            mWebView.evaluateJavascript("javascript:document.getElementsByClassName(\"page_index\")[0].value", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // Stays 1 if the result cannot be parsed, for example when no such element
                    // exists and the script returns null.
                    int pageIndex = 1;
                    try {
                        pageIndex = Integer.parseInt(s.replace("\"", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final int index = pageIndex;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Index 3 or higher uses the student-level reminder, while 1 and 2 use the
                    // class-level reminder.
                    builder.setMessage(pageIndex>2? R.string.label_attendance_return_student_reminder: R.string.label_attendance_return_class_reminder);
                    builder.setPositiveButton(R.string.action_confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // On confirm, index 1 returns to the entry page, 2 to the main
                                    // attendance URL and 3 reloads the current page. Any other
                                    // index only closes the dialog.
                                    if (index == 1) {
                                        displayBackButton(false);
                                        mWebView.loadUrl(pageUrl);
                                    } else if (index == 2) {
                                        mWebView.loadUrl(url_attendance_main);
                                    } else if (index == 3) {
                                        mWebView.reload();
                                    }
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton(R.string.action_cancel, null);
                    builder.show();
                }
            });
            // The event is consumed immediately because the answer arrives asynchronously and
            // navigation happens only after the user confirms.
            return true;
        } else {
            return false;
        }
    }

    private void removeCookie() {
        CookieSyncManager.getInstance();
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    public void syncCookie(String url) {
        // OkHttp cookies held by the portal adapter are copied into the WebView store under the
        // given URL. If the list is empty, nothing is set, including the lang cookie.
        List<Cookie> cookies = ParentApp.getPortalAdapter().getCookies();

        if (!cookies.isEmpty()) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            for (int i = 0; i < cookies.size(); i++) {
                Cookie cookie = cookies.get(i);
                StringBuilder cookieValue = new StringBuilder();
                // Each cookie becomes a header-style string such as "sid=42; domain=d", so only
                // the name, value and domain are carried over.
                cookieValue.append(cookie.name()).append("=")
                        .append(cookie.value()).append("; domain=")
                        .append(cookie.domain());

                String cookieString = cookieValue.toString();
                cookieManager.setCookie(url, cookieString);
            }

            // The page language follows the app locale: "lang=zh-hk" when CommonUtils.isZh() is
            // true, "lang=en" otherwise.
            if (CommonUtils.isZh()) {
                cookieManager.setCookie(url, "lang=zh-hk");
            } else {
                cookieManager.setCookie(url, "lang=en");
            }
            Log.d("TAG", "syncCookie  --url : " + url);
            CookieSyncManager.getInstance().sync();
        }

    }

    @Override
    public void onResume() {
        // Cookie syncing runs only while the fragment is visible. It starts here and stops in
        // onStop.
        CookieSyncManager.getInstance().startSync();
        super.onResume();
    }

    @Override
    public void onStop() {
        CookieSyncManager.getInstance().stopSync();
        super.onStop();
    }

    /**
     * Its methods are called from page JavaScript through the "Android" bridge registered in
     * onViewCreated.
     */
    class JavaScriptFunction {
        @JavascriptInterface
        public void changeDialogStatus(boolean isShowing) {
            isDialogShowing = isShowing;
        }
    }

    @Override
    public SwipeRefreshChildView makeChildView(Child child) {
        // Returns null because this fragment builds its own WebView layout in onCreateView rather
        // than a swipe-refresh child view.
        return null;
    }

}
