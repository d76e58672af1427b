/*
 * Exercises the CheckRecentRun service, started both by the lobby and directly. After each run,
 * the helper run checks that the service stopped itself and left exactly one RTC_WAKEUP alarm,
 * five days out, that restarts the same service. The test picks each case by moving lastRun in the
 * PrefsTimer preferences and by setting the default time zone. tearDown restores the zone saved in
 * a field, then stops the server.
 */
package com.alnorel.wordfindlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

import gameserver.GameServer;

/** The reminder service: when it posts the notification, and that it always re-arms and stops. */
@RunWith(RobolectricTestRunner.class)
public class CheckRecentRunTest {

    /**
     * One day in milliseconds, 86,400,000.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    GameServer server;
    /**
     * Captured when the test object is built, so that tearDown can undo setLocalHour's change to
     * the process-wide default zone.
     */
    TimeZone zone = TimeZone.getDefault();
    Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        TestSupport.tearDown(server);
    }

    /**
     * The service reads the hour from Calendar.getInstance(), i.e. the real time in the default
     * zone: this picks the zone in which it is now half past the given hour.
     */
    private static void setLocalHour(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        // The offset in minutes falls in [-720, 720) and makes the local time about hour:30.
        // Example: at UTC 03:10, now is 190. For hour 20: floorMod(1200 + 30 - 190 + 720, 1440) =
        // 320, and 320 - 720 = -400, which gives GMT-06:40 and a local time of 20:30.
        int offset = Math.floorMod(hour * 60 + 30 - now + 720, 1440) - 720;
        // Builds a custom zone ID from the sign and the absolute hours and minutes, for example
        // GMT-06:40.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        // Aiming at half past the hour leaves 30 minutes before the hour could roll over while the
        // test runs.
        assertEquals(hour, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    /** Runs the service with the intent; returns whether it posted the reminder. */
    private boolean run(Intent intent) {
        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared first, so that a notification from an earlier run cannot make this run look as
        // if it reminded.
        notes.cancelAll();
        long before = System.currentTimeMillis();
        CheckRecentRun service = Robolectric.buildService(CheckRecentRun.class, intent).create()
                .startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm, even after several runs, so each run replaces the alarm set by the
        // one before.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long in5Days = alarm.getTriggerAtMs() - 5 * DAY;
        // The trigger time minus five days must lie within this run's own span. That means the
        // service re-arms from the current time, not from lastRun.
        assertTrue(in5Days >= before && in5Days <= System.currentTimeMillis());
        Intent next = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CheckRecentRun.class.getName(), next.getComponent().getClassName());
        // This run counts as reminding when a notification with this id is present after it.
        return shadowOf(notes).getNotification(19857486) != null;
    }

    private Intent timerIntent() {
        return new Intent(app, CheckRecentRun.class);
    }

    @Test
    public void remindsInTurkishFiveDaysAfterTheLastRunFromSixPmAndAlwaysRearms() throws Exception {
        server = TestSupport.startServer(60, 5);
        TestSupport.chooseLanguage(server, "tr");
        // 20:30 local time, which is later in the evening than the hour named in the test.
        setLocalHour(20);

        // The lobby stores the run (the real clock: the test moves it back) and starts the
        // service as a first run, which never reminds.
        Robolectric.buildActivity(MainActivity.class).create();
        // The lobby only queued the start. Its intent is replayed through run below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckRecentRun.class.getName(), started.getComponent().getClassName());
        SharedPreferences timer = app.getSharedPreferences("PrefsTimer", 0);
        long lastRun = timer.getLong("lastRun", 0);
        assertTrue(lastRun > 0);
        // Five days and one minute back: just past the age at which a reminder is due.
        timer.edit().putLong("lastRun", lastRun - 5 * DAY - 60000).commit();
        assertEquals("first run", false, run(started));
        // A plain intent, as timerIntent builds it, is not a first run. With the old lastRun it
        // reminds.
        assertTrue(run(timerIntent()));
        // Besides being posted, the reminder must carry a contentIntent.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(19857486).contentIntent);

        // Each failing case changes a single condition from the reminding run: four days old, then
        // 17:30 local time, then English as the language.
        timer.edit().putLong("lastRun", lastRun - 4 * DAY).commit();
        assertEquals("4 days", false, run(timerIntent()));
        timer.edit().putLong("lastRun", lastRun - 5 * DAY - 60000).commit();
        setLocalHour(17);
        assertEquals("17:00", false, run(timerIntent()));
        setLocalHour(20);
        TestSupport.chooseLanguage(server, "en");
        assertEquals("en", false, run(timerIntent()));
    }
}
