/*
 * Stand-in for the device's launcher. It starts the app's launcher activity the way Android's
 * launcher does, on the real classes under Robolectric, runs the main looper and prints the
 * dialog that the activity shows. Run it with: mvn -q test -Dtest=Launcher
 */
package com.telnevio.updater.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
		// Takes only the first launcher activity found, whereas a device launcher lists every one.
		ResolveInfo entry = ctx.getPackageManager().queryIntentActivities(intent, 0).get(0);
		intent.setClassName(entry.activityInfo.packageName, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		System.out.println("launcher starts " + entry.activityInfo.name);
		Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		System.out.println("title:   " + shadowOf(dialog).getTitle());
		System.out.println("message: " + shadowOf(dialog).getMessage());
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Button b = dialog.getButton(which);
			if (b != null && b.getVisibility() == Button.VISIBLE) {
				System.out.println("button:  " + b.getText());
			}
		}
	}
}
