/*
 * When Firebase issues a new token and the current user has a login name and a role, re-runs
 * registration for that user in the background, as a parent only if the role is parent. With no
 * such user it does nothing.
 */
package org.lanvalix.mmct.parentapp.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Parent;

public class MyInstanceIDListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        Parent myself = ParentApp.getInstance().getMyself();
        if (myself == null
                || myself.getLoginName() == null
                || myself.getRole() == null) {
            return;
        }
        GcmRegistration.getInstance().operateInBackground(ParentApp.RoleType.parent
                .equals(myself.getRole()), getApplicationContext(),
                myself.getLoginName(), GcmRegistration.REGISTER);
    }
}
