/*
 * Queues local notifications in a SQLite table and drives a single alarm from it. set stores a
 * message with its due time, start arms an alarm for the earliest row, and clear cancels the
 * alarm, the rows and any shown notifications.
 */
package com.fenvimex.platform.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class LocalNotification {
	// One pending notification of LocalNotificationService, which keeps them in memory instead.
	int m_id;
	int m_icon;
	String m_tickerText;
	String m_contentTitle;
	String m_contentText;
	long m_when;

	LocalNotification(int id, int icon, String tickerText, String contentTitle, String contentText, long when) {
		m_id = id;
		m_icon = icon;
		m_tickerText = tickerText;
		m_contentTitle = contentTitle;
		m_contentText = contentText;
		m_when = when;
	}

	/**
	 * Only inserts the row and arms no alarm, so start must run afterwards for this entry to fire.
	 */
	public static void set(Context context, String message, long when) {
		NotificationDBHelper db = NotificationDBHelper.sharedInstance(context);
		db.addNotification(message, when);
	}

	public static void start(Context context) {
		NotificationDBHelper db = NotificationDBHelper.sharedInstance(context);
		NotificationInfo info = db.findFirst();

		if (info != null) {
			Intent intent = new Intent(context.getApplicationContext(),
					LocalNotificationReceiver.class);
			// Request code 0 and flags 0 give the same PendingIntent on each call, so AlarmManager
			// replaces any earlier alarm. Only the earliest row is scheduled; RTC counts
			// wall-clock milliseconds and does not wake a sleeping device.
			PendingIntent sender = PendingIntent.getBroadcast(
					context.getApplicationContext(), 0, intent, 0);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC, info.when, sender);
		}
	}

	public static void clear(Context context) {
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		// Built for the same receiver with request code 0 as in start, so it matches the scheduled
		// alarm and cancel removes it.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		
		NotificationDBHelper db = NotificationDBHelper.sharedInstance(context);
		db.clearAll();

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
}
