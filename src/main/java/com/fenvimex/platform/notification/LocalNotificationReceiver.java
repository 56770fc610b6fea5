/*
 * Runs when the alarm fires. It posts and deletes each stored notification already due, earliest
 * first, then re-arms the alarm for the next future one.
 */
package com.fenvimex.platform.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationDBHelper db = NotificationDBHelper.sharedInstance(context);
		NotificationInfo info = db.findFirst();

		// The loop ends when the table is empty, leaving no alarm set.
		while (info != null) {
			if (info.when > System.currentTimeMillis()) {
				// Not due yet: schedule the alarm for it and stop
				LocalNotification.start(context);
				break;
			} else {
				NotificationUtils.postNotification(context, info.message);
				db.removeNotification(info.id);

				info = db.findFirst();
			}
		}
	}
}
