/*
 * Holds the action, message and result code elements of a response; OnActionResult lets the
 * response wrappers below expose the message and code directly.
 */
package org.lanvalix.mmct.parentapp.model.xml;

import org.simpleframework.xml.Element;

public class ActionResult {

    @Element
    public String action;
    @Element
    public String message;
    @Element(name = "resultcode")
    public String resultCode;

    public interface OnActionResult {
        String getMessage();

        String getResultCode();
    }

    @Override
    public String toString() {
        return "ActionResult [action=" + action + ", message=" + message
                + ", resultCode=" + resultCode + "]";
    }
}
