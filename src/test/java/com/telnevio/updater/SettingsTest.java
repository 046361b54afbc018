/*
 * Drives the SystemUpdateSetting preference screen: typed server address text is normalised before
 * it is shown and saved, and a period change shows the period's name and starts the scheduler
 * after a delay.
 */
package com.telnevio.updater;

import static com.telnevio.updater.ScheduleTest.assertServiceStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * JUnit builds a new test instance for each method, so every test gets a freshly set-up
	 * activity.
	 */
	SystemUpdateSetting setting = Robolectric.setupActivity(SystemUpdateSetting.class);

	@Test
	public void typedStarBecomesDotAndTheSummaryShowsTheAddress() {
		EditTextPreference server = (EditTextPreference) setting.findPreference(SystemUpdateSetting.KEY_SERVER_ADDR);
		server.performClick(setting.getPreferenceScreen());
		// Stars typed in place of dots are stored already turned into dots, not only shown that
		// way.
		server.getEditText().setText("127*0*0*1");
		((AlertDialog) server.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the dialog click before the summary is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("127.0.0.1", server.getSummary());
		assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(setting)
				.getString(SystemUpdateSetting.KEY_SERVER_ADDR, null));
	}

	@Test
	public void periodChangeShowsItsNameAndReschedulesHalfASecondLater() {
		ListPreference period = (ListPreference) setting.findPreference(SystemUpdateSetting.KEY_UPDATE_PERIOD);
		assertEquals("None", period.getSummary());

		// The listener is called before setValue, in the order the preference framework uses,
		// calling the listener before it saves.
		setting.onPreferenceChange(period, "1day");
		period.setValue("1day");
		assertEquals("One day", period.getSummary());
		// Nothing has started after 499 ms, and the service starts one millisecond later, which
		// pins the delay at 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertServiceStarted();
	}
}
