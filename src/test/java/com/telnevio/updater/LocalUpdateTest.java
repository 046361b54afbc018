/*
 * Robolectric tests that drive the first dialog of SystemUpdateActivity. The neutral button
 * installs an upgrade.zip found in a mount under /mnt, and the negative button starts
 * FileExplorerActivity, whose result the test hands back to the activity. Each test starts with
 * the recorded install cleared and deletes what it made under /mnt when it ends, so the tests
 * write real files on the host.
 */
package com.telnevio.updater;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.telnevio.updater.UpdateServers.assertInstalled;
import static com.telnevio.updater.UpdateServers.click;
import static com.telnevio.updater.UpdateServers.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevio.updater.stubs.ShadowRecoverySystem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: the local upgrade.zip, and an update file chosen in the file explorer. */
@RunWith(RobolectricTestRunner.class)
public class LocalUpdateTest {
	/** What the test made under /mnt, removed after. */
	File made;
	/**
	 * start() sets both fields; choice is the first dialog the activity shows after setup.
	 */
	SystemUpdateActivity activity;
	AlertDialog choice;

	@Before
	public void forgetInstalledPackage() {
		// installedPackage is static, so a value left over from an earlier test in the same JVM
		// would pass assertInstalled or fail assertNull.
		ShadowRecoverySystem.installedPackage = null;
	}

	@After
	public void removeMade() throws Exception {
		if (made != null) {
			// Reverse order puts every child path ahead of its parent, so each folder is already
			// empty when it is deleted; if made is a single file, the walk yields only that file.
			Files.walk(made.toPath()).sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	void start() {
		activity = Robolectric.buildActivity(SystemUpdateActivity.class).setup().get();
		choice = (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** "Choose file", then the explorer that it starts, holding a test folder with a zip and a text file. */
	FileExplorerActivity explore() throws Exception {
		// The explorer opens at /mnt, so a temporary folder there is one tap away.
		made = Files.createTempDirectory(Paths.get("/mnt"), "updater-test").toFile();
		Files.write(new File(made, "pick.zip").toPath(), new byte[] { 1 });
		Files.write(new File(made, "notes.txt").toPath(), new byte[] { 2 });
		new File(made, "empty").mkdir();
		start();
		// Robolectric only records the activity that the negative button starts for a result, so
		// the test builds the explorer itself from the recorded intent.
		click(choice, BUTTON_NEGATIVE);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, started.intent).setup().get();
		assertEquals("/mnt", ((TextView) explorer.findViewById(R.id.tvpath)).getText().toString());
		tap(explorer, made);
		assertEquals(made.getPath(), ((TextView) explorer.findViewById(R.id.tvpath)).getText().toString());
		return explorer;
	}

	void tap(FileExplorerActivity explorer, File entry) {
		// File equality compares paths, so a new File with the same path finds the entry, and its
		// index in the sorted array is its list row.
		int position = Arrays.asList(explorer.currentFiles).indexOf(entry);
		((ListView) explorer.findViewById(R.id.files)).performItemClick(null, position, position);
	}

	@Test
	public void upgradeZipInAMountIsNamedAndInstalled() throws Exception {
		File mount = new File("/mnt/usb_storage");
		File zip = new File(mount, "upgrade.zip");
		// If /mnt/usb_storage already existed, only the zip is removed afterwards and the mount
		// stays; otherwise the whole folder goes.
		made = mount.exists() ? zip : mount;
		mount.mkdirs();
		Files.write(zip.toPath(), new byte[] { 1 });

		start();
		assertEquals("Local file : " + zip.getPath(), message(choice));
		click(choice, BUTTON_NEUTRAL);
		assertInstalled(zip);
	}

	@Test
	public void noUpgradeZipSaysSoAndOnlyFinishes() {
		start();
		assertEquals("Local file : No upgrade.zip found", message(choice));
		click(choice, BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
		assertNull(ShadowRecoverySystem.installedPackage);
	}

	@Test
	public void zipChosenInTheExplorerIsConfirmedAndInstalled() throws Exception {
		FileExplorerActivity explorer = explore();
		File zip = new File(made, "pick.zip");
		tap(explorer, zip);
		assertTrue(explorer.isFinishing());
		// 11 is the result code that SystemUpdateActivity reads.
		assertEquals(11, shadowOf(explorer).getResultCode());

		// receiveResult delivers the explorer's result intent to the activity as onActivityResult
		// would.
		shadowOf(activity).receiveResult(explorer.getIntent(), 11, shadowOf(explorer).getResultIntent());
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Local file : " + zip.getPath(), message(confirm));
		// The negative button of the confirmation returns to the first choice dialog instead of
		// finishing.
		click(confirm, BUTTON_NEGATIVE);
		assertTrue(choice.isShowing());

		click(confirm, BUTTON_POSITIVE);
		assertInstalled(zip);
	}

	@Test
	public void emptyFolderAndOtherFileShowTipsAndBackingOutShowsTheChoiceAgain() throws Exception {
		FileExplorerActivity explorer = explore();
		tap(explorer, new File(made, "empty"));
		assertEquals("This folder is empty", ShadowToast.getTextOfLatestToast());
		// From the empty folder, the parent button goes back to made, which is what the tvpath
		// check proves.
		explorer.findViewById(R.id.btnParent).performClick();
		assertEquals(made.getPath(), ((TextView) explorer.findViewById(R.id.tvpath)).getText().toString());

		tap(explorer, new File(made, "notes.txt"));
		assertEquals("Please choose a .zip file", ShadowToast.getTextOfLatestToast());
		assertFalse(explorer.isFinishing());

		explorer.onBackPressed();
		// Backing out without a chosen file leaves the default RESULT_CANCELED, and the activity
		// then receives no data.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(explorer).getResultCode());
		shadowOf(activity).receiveResult(explorer.getIntent(), Activity.RESULT_CANCELED, null);
		assertTrue(choice.isShowing());
		assertNull(ShadowRecoverySystem.installedPackage);
	}
}
