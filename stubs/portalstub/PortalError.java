/*
 * Part of the school-portal stand-in for local runs and tests (replaces the real portal): an
 * error reply of the portal's envelope, {success:false, error:{code, reason}}.
 */
package portalstub;

import com.alibaba.fastjson.JSONObject;

/** Thrown by a handler to answer with the portal's error envelope. */
public class PortalError extends Exception {
    public final int code;
    public final String reason;
    /** Optional transaction_data sent beside the error, or null. */
    public final JSONObject transactionData;

    public PortalError(int code, String reason) {
        this(code, reason, null);
    }

    public PortalError(int code, String reason, JSONObject transactionData) {
        super(code + " " + reason);
        this.code = code;
        this.reason = reason;
        this.transactionData = transactionData;
    }
}
