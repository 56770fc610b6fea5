/*
 * Stores pending local notifications in a one-table SQLite database shared through a lazily
 * created singleton. Each row holds an autoincrement id, the message and a due time in
 * milliseconds. findFirst returns the earliest-due row as a NotificationInfo, or null when the
 * table is empty.
 */
package com.fenvimex.platform.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class NotificationDBHelper extends SQLiteOpenHelper {
	static final String TABLE_NAME = "local_notifications";
	static final String COLUMN_NAME_MESSAGE = "message";
	static final String COLUMN_NAME_WHEN = "time";
	
	static NotificationDBHelper sInstance = null;
	
	public static NotificationDBHelper sharedInstance(Context ctx)
	{
		// The helper built from the first caller's context is returned to every later caller.
		if (sInstance == null)
		{
			sInstance = new NotificationDBHelper(ctx);
		}
		
		return sInstance;
	}

	private NotificationDBHelper(Context context) {
		// The database file is named local_notifications.db at version 1. onUpgrade is empty, so
		// raising the version leaves the existing table as it is.
		super(context, TABLE_NAME + ".db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table "
				+ TABLE_NAME
				+ " ("
				+ "_id  integer primary key autoincrement not null, "
				+ COLUMN_NAME_MESSAGE + " text not null, "
				+ COLUMN_NAME_WHEN + " integer "
				+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addNotification(String message, long when) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues val = new ContentValues();
		val.put(COLUMN_NAME_MESSAGE, message);
		val.put(COLUMN_NAME_WHEN, when);

		db.insert(TABLE_NAME, null, val);
	}

	public void removeNotification(int id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, "_id=" + id, null);
	}

	public void clearAll() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
	}

	public NotificationInfo findFirst() {
		SQLiteDatabase db = getWritableDatabase();

		String orderStr = COLUMN_NAME_WHEN + " asc";

		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, orderStr);

		if (c != null) {
			c.moveToFirst();

			if (c.getCount() > 0) {
				NotificationInfo info = new NotificationInfo();
				// Indexes 0, 1 and 2 follow the create order _id, message, time, because the query
				// passes null to select all columns.
				info.id = c.getInt(0);
				info.message = c.getString(1);
				info.when = c.getLong(2);
				c.close();

				return info;
			}
			c.close();
		}

		return null;
	}
}
