/*
 * Bridges taps on images in a web page to the native media browser.
 */
package org.lanvalix.mmct.parentapp.js;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import org.lanvalix.mmct.parentapp.MediaBrowserActivity;

public class JavaScriptFunction {
	/**
	 * On page load every img element gets a click handler that passes its src to an object named
	 * JavaScriptInterface, so this class must be exposed to the WebView under that exact name.
	 */
	public static final String SCRIPT_CODE = "<script>"
			+ "window.onload = function setListener(){"
			+ "var imgs = document.getElementsByTagName(\"img\");"
			+ "for(i in imgs){"
			+ "imgs[i].onclick=function showAndroidToast(){JavaScriptInterface.showImgUrlToast(this.src);}}}"
			+ "</script>";
	private Context mContext;

	public JavaScriptFunction(Context context) {
		mContext = context;
	}

	@JavascriptInterface
	public void showImgUrlToast(String url) {
		Intent intent = new Intent(mContext, MediaBrowserActivity.class);
		intent.putExtra("key.url", url);
		mContext.startActivity(intent);
	}

}
