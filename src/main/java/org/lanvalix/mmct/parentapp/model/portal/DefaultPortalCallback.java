package org.lanvalix.mmct.parentapp.model.portal;

import android.content.Context;

import com.pccw.hktedu.parentapp.R;

import org.lanvalix.mmct.parentapp.ParentApp;

/**
 * A PortalCallback whose failure shows the app's usual alert: -2 as no server response, -1 as a
 * network error and any other code through ParentApp.showGeneralAlert. Subclasses give onSuccess
 * and call super.onFailure when they override it.
 */
public abstract class DefaultPortalCallback<T> implements PortalAdapter.PortalCallback<T> {
    private final Context context;

    public DefaultPortalCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onFailure(int code, String reason) {
        if (code == PortalClient.ERROR_CODE_CONNECTION_TIMEOUT) {
            ParentApp.showAlert(context, R.string.alert_server_no_response, false);
        } else if (code == PortalClient.ERROR_CODE_NO_CONNECTION) {
            ParentApp.showAlert(context, R.string.alert_network_error, false);
        } else {
            ParentApp.showGeneralAlert(context, code, reason, false);
        }
    }
}
