/*
 * Queues local notifications from start intents and posts each one once its scheduled time has
 * passed. onStart runs first for every intent: it reads the extras and either clears the pending
 * list and every posted notification, or adds a new entry. It then passes the intent to
 * IntentService, whose worker thread runs onHandleIntent. That thread checks the shared list every
 * five seconds and posts due entries through notify. Both threads change the list only while
 * holding its lock.
 */
package com.fenvimex.platform.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.config.NPConfig;

import java.util.ArrayList;
import java.util.List;

public class LocalNotificationService extends IntentService {
    
    /**
     * Pending entries shared between onStart and the worker thread, in arrival order. An entry
     * leaves this list only once it is due, or when a clear request arrives.
     */
    private List<LocalNotification> notifications = new ArrayList<LocalNotification>();
    
	public LocalNotificationService() {
		super("LocalNotificationService");
	}

		
	@Override
	protected void onHandleIntent(Intent intent) {
		NPLog.i("LocalNotificationService", "onHandleIntent(" + intent + ")");
		// The loop ends only when the list is empty, so one worker run can post entries added by
		// later onStart calls while it is still polling.
		while(true) {
			
			// onStart changes the list on the main thread, so it is read and changed under its lock.
			synchronized (this.notifications) {
				int i=0;
				// i advances only past entries that are not yet due, because a removal shifts
				// later entries down. With [A due, B later, C due], A is removed at index 0, B is
				// skipped, C is removed at index 1, and [B] is left.
				while(i<this.notifications.size()) {
					LocalNotification n = this.notifications.get(i);
					if(n.m_when <= System.currentTimeMillis()) {
						this.notify(n);
						// An entry is removed even when notify returned early without posting, so
						// a bad activity class never causes a retry.
						this.notifications.remove(n);
					} else {
						++i;
					}
				}
				if(this.notifications.size() == 0) {
					NPLog.i("LocalNotificationService", "notifications is empty");
					break; // no more notifications
				}
			}
			
			try {
				// The sleep runs outside the lock, so onStart is not blocked while the worker
				// waits.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * The entry's startId becomes the notification id, so entries from different start requests do
	 * not replace one another.
	 */
	private void notify(LocalNotification n) {
		NPLog.i("LocalNotificationService", "notify(" + n + ")");
		
		NPConfig config = FenvimexPlatform.getConfig();	
		Class cls = null;
		try {
			NPLog.d("Platform", "LocalNotificationServie.notify: " + config.getNotificationActivityClassName());
			cls = Class.forName(config.getNotificationActivityClassName());
		} catch (Exception x) {
			NPLog.e("Platform", "LocalNotificationServie.notify: " + n.m_contentText, x);
			return;
		}

		Intent nIntent = new Intent( getApplicationContext(), cls );
		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, nIntent, 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		
        builder.setContentIntent(pIntent);
	    builder.setTicker(n.m_tickerText);
	    builder.setSmallIcon(n.m_icon);
	    builder.setContentTitle(n.m_contentTitle);
	    builder.setContentText(n.m_contentText);
        // The displayed time is the moment of posting, not the scheduled time in m_when.
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
	    builder.setAutoCancel(true);
	    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    manager.notify(n.m_id, builder.build());
        
	}
	
	

	@Override
	public void onStart(Intent intent, int startId) {
		NPLog.i("LocalNotificationService", "onStart(" + intent + "," + startId + ")");
		
        int icon = intent.getIntExtra("icon",0);
        String tickerText = intent.getStringExtra("tickerText");
        
        String contentTitle = intent.getStringExtra("contentTitle");
        String contentText = intent.getStringExtra("contentText");
        // Without a "when" extra the entry is due at once and is posted on the worker's first
        // pass.
        long when = intent.getLongExtra("when", System.currentTimeMillis()); 
        boolean clear = intent.getBooleanExtra("clear", false);
        
        // A clear request also empties the pending list, so entries already queued are never
        // posted.
        if(clear == true) {
        	NPLog.i("LocalNotificationService", "notifications.clear()");
        	synchronized (this.notifications) {
        		this.notifications.clear();
        	}
        	
    		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    		manager.cancelAll();
            
        } else {
	        
	        // Missing text falls back in order. For example, with only a tickerText of "Hi",
	        // contentText becomes "Hi" and the title becomes "No title".
	        if(contentText == null) {
	        	if(tickerText == null) {
	        		contentText = "No messsage";
	        	} else {
	        		contentText = tickerText;
	        	}
	        }
	        
	        if(contentTitle == null) {
	        	contentTitle = "No title";
	        }
	        
	        if(tickerText == null) {
	        	tickerText = contentText;
	        }
	        	        
	        LocalNotification n = new LocalNotification(startId, icon, tickerText, contentTitle, contentText, when);
	        synchronized (this.notifications) {
	        	this.notifications.add(n);
	        }
	        
			NPLog.i("LocalNotificationService", "notifications.add(" + n + ")");
        }
       
		// The entry is added before this call hands the intent to the worker, so the worker's
		// first pass already sees it.
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NPLog.i("LocalNotificationService", "onDestroy()");
	}
	
}
