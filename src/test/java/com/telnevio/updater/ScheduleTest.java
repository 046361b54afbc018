/*
 * Sends broadcasts to the app under Robolectric and checks whether bootCompletedReceiver started
 * SystemUpdateService, set an RTC_WAKEUP alarm, or did nothing, depending on the preferences and
 * the network state. Each test first writes the preferences the receiver reads, and receive idles
 * the main looper so that the receiver has run before anything is asserted.
 */
package com.telnevio.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Job 6: bootCompletedReceiver starts the background check or sets its alarm. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
	static final long DAY = 24L * 60 * 60 * 1000;

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	void receive(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues the delivery; idling the main looper runs the receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Static so that SettingsTest can reuse it; getNextStartedService consumes the entry it
	 * returns.
	 */
	static void assertServiceStarted() {
		assertEquals(SystemUpdateService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	void assertNothingSet() {
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void bootStartsTheCheckOnlyWithCheckAfterPowerOn() {
		// Without KEY_UPDATE_AFTER_POWERON, boot starts nothing and sets no alarm.
		receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNothingSet();

		prefs.edit().putBoolean(SystemUpdateSetting.KEY_UPDATE_AFTER_POWERON, true).commit();
		receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertServiceStarted();
	}

	@Test
	public void theAlarmsIntentStartsTheCheck() {
		// An explicit intent to the receiver class, with no action, stands for the alarm firing.
		receive(new Intent(app, bootCompletedReceiver.class));
		assertServiceStarted();
	}

	@Test
	public void periodStartsAnOverdueCheckElseSetsTheAlarm() {
		// With a "1day" period, a last check two days ago is overdue, so the service starts at
		// once.
		long last = System.currentTimeMillis() - 2 * DAY;
		prefs.edit().putString(SystemUpdateSetting.KEY_UPDATE_PERIOD, "1day").putLong(SystemUpdateSetting.KEY_LAST_UPDATE, last).commit();
		// A pppoe state of 1 counts as connected; state 0, in the last test, sets nothing.
		receive(new Intent("android.net.pppoe.state_change").putExtra("state", 1));
		assertServiceStarted();

		last = System.currentTimeMillis() - 60 * 60 * 1000;
		prefs.edit().putString(SystemUpdateSetting.KEY_UPDATE_PERIOD, "1week").putLong(SystemUpdateSetting.KEY_LAST_UPDATE, last).commit();
		receive(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// With a last check one hour ago and a "1week" period, the next check is due at last + 7 *
		// DAY, which is last + 604,800,000 ms and still in the future, so an alarm is set for that
		// time instead of the service starting.
		assertEquals(last + 7 * DAY, alarm.getTriggerAtMs());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void noNetworkOrPppoeDownSetsNothing() {
		prefs.edit().putString(SystemUpdateSetting.KEY_UPDATE_PERIOD, "1day").commit();
		receive(new Intent("android.net.pppoe.state_change").putExtra("state", 0));
		assertNothingSet();

		// A null active network means there is no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		receive(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNothingSet();
	}
}
