/*
 * Handles the notification tap action by restarting the app at LoginActivity in a fresh task,
 * passing the received intent and its extras along. If the current user is a teacher, it first
 * makes the first parent account in ParentApp's list the current user and login name, so the
 * notice opens under a parent account. If the list has no parent account, the teacher stays
 * current.
 */
package org.lanvalix.mmct.parentapp.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.lanvalix.mmct.parentapp.LoginActivity;
import org.lanvalix.mmct.parentapp.ParentApp;
import org.lanvalix.mmct.parentapp.model.Parent;

public class NotificationClickBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(GcmRegistration.NOTIFICATION_ALERT_ACTION)) {
			if (ParentApp.getInstance().getMyself() != null
					&& ParentApp.RoleType.teacher.equals(ParentApp.getInstance().getMyself().getRole())) {
                List<Parent> myselfList = ParentApp.getInstance().getMyselfList();
                for (int i = 0; i < myselfList.size(); i++) {
                    if (ParentApp.RoleType.parent.equals(myselfList.get(i).getRole())) {
                        ParentApp.getInstance().setMyself(myselfList.get(i));
                        ParentApp.getInstance().setLoginName(myselfList.get(i).getLoginName());
                        break;
                    }
                }
            }
			intent.setClass(context, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}

	}

}
