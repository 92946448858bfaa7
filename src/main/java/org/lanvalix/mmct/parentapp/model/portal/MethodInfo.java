package org.lanvalix.mmct.parentapp.model.portal;

/**
 * One entry of PortalAdapter's method table: the path appended to the server URL, and the request
 * and reply MIME values (PortalAdapter.MIME).
 */
public class MethodInfo {
    public final String url;
    public final String reqMime;
    public final String respMime;

    public MethodInfo(String url, String reqMime, String respMime) {
        this.url = url;
        this.reqMime = reqMime;
        this.respMime = respMime;
    }
}
