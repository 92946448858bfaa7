package org.lanvalix.mmct.parentapp.utils;

import android.text.TextUtils;

import java.util.ArrayList;

import org.lanvalix.mmct.parentapp.ParentApp;

public class UhubFileUtils {

  /**
   * Add the given key/value parameters to the parameter list of URL
   * @param url url from html or portal
   */
  public static String addParameter(String url, String[] keys, String[] values, boolean isPortal) {
    // For portal urls, only text starting with http or < is processed; anything else yields an empty string.
    if (TextUtils.isEmpty(url) || (isPortal && !url.startsWith("http") && !url.startsWith("<"))) {
      return "";
    }
    ArrayList<Integer> idx = new ArrayList<>();
    String patternUrl = splitDomainUrl(url, isPortal);
    int patternUrlLene = patternUrl.length();
    StringBuffer stringBuffer = new StringBuffer(url);
    String sid = "";
    for (int i = 0; i < keys.length; i++) {
      // Each pair ends with '&'. For example, keys {sid} and values {abc} give "sid=abc&",
      // inserted right after the '?' of every match.
      sid += keys[i] + "=" + values[i] + "&";
    }
    if (isPortal) {
      // An empty pattern would match at every position forever
      if (!patternUrl.isEmpty()) {
        int index = url.indexOf(patternUrl);
        while (index >= 0) {
          idx.add(Integer.valueOf(index));
          index = url.indexOf(patternUrl, index + 1);
        }
      }
    } else {
      int index = url.indexOf(patternUrl);
      // A match at position 0 is skipped. An empty pattern, whose first match is at 0, also adds
      // nothing.
      while (index > 0) {
        idx.add(Integer.valueOf(index));
        index = url.indexOf(patternUrl, index + 1);
      }
    }
    for (int i = 0; i < idx.size(); i++) {

      int start = idx.get(i).intValue();

      // Earlier insertions shift later positions by the parameter string length
      stringBuffer = stringBuffer.insert(start + patternUrlLene + i * 1 * sid.length(), sid);


    }
    String newUrl = stringBuffer.toString();
    // Outside production, https becomes http and the :8443 port is dropped.
    return ParentApp.getInstance().isProductionEnvironment() ? newUrl :
        newUrl.replace("https://", "http://").replace(":8443/", "/");
  }

  public static String splitDomainUrl(String url, boolean isPortal) {
    String trimStr = "";
    try {
      if (isPortal) {
        // The pattern runs through the first '?'. Without one, end is 0 and the pattern is empty.
        int end = url.indexOf("?") + 1;
        trimStr = url.substring(0, end);
      } else {
        int start = url.indexOf("<img");
        if (start >= 0) {
          String remain = url.substring(start, url.length());
          String[] trimStrs = remain.split("[?]");

          String imgTag = trimStrs[0];
          // Takes from the first http in the img tag up to its '?', then re-adds the '?'. Without
          // http, substring(-1) throws, and the catch leaves an empty string.
          trimStr = imgTag.substring(imgTag.indexOf("http")) + "?";
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return trimStr;
  }

  public static String constructHtml(String content, String sid) {
    // Each image tap calls showImgUrlToast with its src, so the page needs an interface registered
    // as JavaScriptInterface.
    String html = "<script>window.onload = function setListener(){"
        + "var imgs = document.getElementsByTagName(\"img\");"
        + "for(i in imgs){"
        + "imgs[i].onclick=function showAndroidToast(){"
        + "JavaScriptInterface.showImgUrlToast(this.src);"
        + "}}}</script>";

    String patternUrl = content;

    String[] keys = {"sid"};
    String[] values = {sid};
    // If content is empty, this is empty and the result holds only the
    // script.
    String newUrl = addParameter(patternUrl, keys, values, false);
    html += newUrl;
    return html;
  }

}
