/*
 * Checks local-notification scheduling through FenvimexPlatform under Robolectric. Adding rows
 * arms a single alarm for the earliest time. Firing it posts the due row and re-arms the alarm for
 * the next row. Clearing removes both the shown notifications and the alarm. Adding is refused
 * when no notification icon is configured.
 */
package com.fenvimex.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.fenvimex.miramolla.GameActivity;
import com.fenvimex.miramolla.GameTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * One hour in milliseconds, 3,600,000; the int product fits before it widens to long.
     */
    private static final long HOUR = 3600 * 1000;

    @Test
    public void dueRowsArePostedAndTheNextIsArmed() {
        // The game is started before any FenvimexPlatform call, and its getSystemService supplies
        // the alarm and notification services whose shadows are inspected.
        GameActivity activity = GameTestSupport.startGame().get();
        // Rows of earlier tests in this process.
        FenvimexPlatform.clearLocalNotification();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Read once so every expected trigger time is an exact offset from the same instant.
        long now = System.currentTimeMillis();

        assertTrue(FenvimexPlatform.addLocalNotification("later", now + HOUR));
        assertTrue(FenvimexPlatform.addLocalNotification("due", now - 1000));
        // Two rows are pending, yet only one alarm exists, and it is set for the earliest row,
        // "due" at now - 1000, although that row was added second.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(now - 1000, alarm.getTriggerAtMs());

        // Runs the alarm's pending intent; idling the main looper lets the work it posts finish
        // before notifications are counted.
        alarms.fireAlarm(alarm);
        GameTestSupport.idleMain();
        assertEquals(1, shown.size());
        assertEquals("due", shadowOf(shown.getAllNotifications().get(0)).getContentText());
        // After posting the due row, exactly one alarm is armed again, now for the remaining
        // "later" row.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + HOUR, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        FenvimexPlatform.clearLocalNotification();
        assertEquals(0, shown.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The cleared row is gone: a new one arms its own time.
        assertTrue(FenvimexPlatform.addLocalNotification("again", now + 2 * HOUR));
        assertEquals(now + 2 * HOUR, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // An icon id of 0 leaves nothing to post with, so adding is expected to fail and return
        // false.
        FenvimexPlatform.getConfig().setupNotification(null, 0, R.string.app_name);
        assertFalse(FenvimexPlatform.addLocalNotification("no icon", now));
    }
}
