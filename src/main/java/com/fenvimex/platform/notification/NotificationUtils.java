/*
 * Posts a system notification that opens a configured activity when tapped. The short overload
 * fills the icon and title from NPConfig and uses the message as both ticker and text. The long
 * overload resolves the activity class by name and builds the notification through
 * NotificationCompat.
 */
package com.fenvimex.platform.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.R;
import com.fenvimex.platform.config.NPConfig;

public class NotificationUtils {
	public static void postNotification(Context context, String message) {

		NPConfig config = NPConfig.sharedInstanceForService(context);
		int icon = config.getNotificationIcon();
		// A configured icon of zero or less falls back to the bundled logo, and a null title
		// becomes empty.
		if (icon <= 0) {
			icon = R.drawable.nbpf_logo;
		}

		String title = config.getNotificationTitle(context);
		title = title == null ? "" : title;

		// Id 0 is used every time, so each new post replaces the previous notification instead of
		// stacking.
		postNotification(context, 0, icon, message, title, message);
	}

	public static void postNotification(Context context, int id, int smallIconId,
			String tickerText, String contentTitle, String contentText) {

		NPConfig config = NPConfig.sharedInstanceForService(context);
		Class<?> activityClass;
		try {
			NPLog.d("Platform", "Notification.postNotification: " +config.getNotificationActivityClassName());
			activityClass = Class
					.forName(config.getNotificationActivityClassName());
		} catch (Exception e) {
			// A missing or unloadable class name stops here with a log entry and a short toast,
			// and no notification is posted.
			NPLog.e("Platform", e.toString(), e);
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(context, activityClass);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setContentIntent(contentIntent);
		builder.setTicker(tickerText);
		builder.setSmallIcon(smallIconId);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_LIGHTS
				| Notification.DEFAULT_SOUND);
		builder.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(id, builder.build());
	}
}
