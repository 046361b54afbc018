package com.telnevio.updater;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.telnevio.updater.UpdateServers.assertInstalled;
import static com.telnevio.updater.UpdateServers.await;
import static com.telnevio.updater.UpdateServers.click;
import static com.telnevio.updater.UpdateServers.clickAndWait;
import static com.telnevio.updater.UpdateServers.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemProperties;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.telnevio.updater.stubs.ShadowRecoverySystem;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1, 2 and 5: the remote check, the download and install, and the background check. */
@RunWith(RobolectricTestRunner.class)
public class RemoteUpdateTest {
	/**
	 * As a rule, the servers start before each test and stop after it.
	 */
	@Rule
	public UpdateServers servers = new UpdateServers();

	Context app = RuntimeEnvironment.getApplication();
	SystemUpdateActivity activity;

	static String xml(String oem) {
		// The decoy carries abbr-version 9, above every telnevio entry, so an offer built from the
		// wrong oem would show up in the checks.
		return "<update><oem id=\"other\"><abbr-version>9</abbr-version></oem><oem id=\"telnevio\">" + oem + "</oem></update>";
	}

	/**
	 * NEWER has abbr-version 2 against SAME's 0, and its full_size of 4 matches the 4-byte "FIRM"
	 * package, which the progress maximum is checked against.
	 */
	static final String NEWER = xml("<version>3.0.0.2</version><abbr-version>2</abbr-version>"
			+ "<full_file>full.zip</full_file><full_size>4</full_size>");
	static final String SAME = xml("<version>3.0.0.1</version><abbr-version>0</abbr-version>");

	@Before
	public void forgetInstalledPackage() {
		ShadowRecoverySystem.installedPackage = null;
	}

	/**
	 * Stores the address list, launches the activity, presses the positive button of its first
	 * dialog, and returns the first later dialog that is showing and is not a progress bar.
	 */
	AlertDialog remoteCheck(String serverAddress) throws InterruptedException {
		UpdateServers.setServerAddress(serverAddress);
		activity = Robolectric.buildActivity(SystemUpdateActivity.class).setup().get();
		return clickAndWait((AlertDialog) ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
	}

	long lastUpdate() {
		// The default of 0 means that any value above 0 proves a check wrote the time.
		return PreferenceManager.getDefaultSharedPreferences(app).getLong(SystemUpdateSetting.KEY_LAST_UPDATE, 0);
	}

	@Test
	public void ftpNewerVersionIsDownloadedAndHandedToRecovery() throws Exception {
		servers.put("svp3300-update.xml", NEWER);
		servers.put("full.zip", "FIRM");

		AlertDialog offer = remoteCheck("127.0.0.1");
		assertTrue(message(offer), message(offer).contains("Current version : 3.0.0.1\nLatest version : 3.0.0.2"));

		AlertDialog restart = clickAndWait(offer, BUTTON_POSITIVE);
		// The progress maximum is the full_size from the XML, 4.
		assertEquals(4, activity.pdDownload.getMax());
		// The package is saved in external storage under its full_file name.
		File pkg = new File(Environment.getExternalStorageDirectory(), "full.zip");
		assertEquals("FIRM", new String(Files.readAllBytes(pkg.toPath()), "UTF-8"));

		click(restart, BUTTON_POSITIVE);
		assertTrue(lastUpdate() > 0);
		assertInstalled(pkg);
	}

	@Test
	public void httpFallsBackToTheNextServerAndReadsTheHardwareXml() throws Exception {
		SystemProperties.set("ro.update.protocol", "http");
		SystemProperties.set("rw.hardware.id", "hw7");
		servers.put("hw7-update.xml", SAME);

		// Nothing listens on port 1, so the check fails there and moves on to the address after
		// ";". The request log then holds only the hw7 XML, showing that svp3300-update.xml was
		// never asked for.
		AlertDialog answer = remoteCheck("127.0.0.1:1;" + servers.httpAddress());
		assertEquals("Current version : 3.0.0.1\nThe system is up to date", message(answer));
		assertEquals(Collections.singletonList("/hw7-update.xml"), servers.requested);
	}

	@Test
	public void anEmptyElementKeepsTheRestOfTheConfig() throws Exception {
		// The empty <description/> sits between elements, so the version and abbr-version after it
		// must still be read.
		servers.put("svp3300-update.xml", xml("<version>3.0.0.2</version><description/><abbr-version>2</abbr-version>"));
		String offer = message(remoteCheck("127.0.0.1"));
		assertTrue(offer, offer.contains("Latest version : 3.0.0.2"));
	}

	@Test
	public void downloadStoppedMidTransferIsNotOK() throws Exception {
		CountDownLatch resume = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			// The server announces 8192 bytes but sends only 4096, then blocks until resume, so
			// the download is still mid-transfer when destroy is called.
			exchange.sendResponseHeaders(200, 8192);
			exchange.getResponseBody().write(new byte[4096]);
			exchange.getResponseBody().flush();
			try {
				resume.await();
			} catch (InterruptedException e) {
			}
			exchange.getResponseBody().write(new byte[4096]);
			exchange.close();
		});
		slow.start();
		SystemUpdateDownload dl = new SystemUpdateDownload(null);
		dl.setURLFile("http://127.0.0.1:" + slow.getAddress().getPort() + "/part.zip", null);
		dl.startDownload();
		File part = new File(dl.getFullFile());
		// Waits until the part file holds some bytes, which shows the transfer has begun.
		await(() -> part.length() > 0);

		dl.destroy();
		// Releasing the server only after destroy lets the stream end; the join makes isDownloadOK
		// read the state after the download thread is done.
		resume.countDown();
		dl.downthread.join();
		slow.stop(0);
		assertFalse(dl.isDownloadOK());
	}

	@Test
	public void everyServerFailingShowsTheReason() throws Exception {
		// No file was put, so every server answers without the XML.
		assertEquals("Download failed: the file is not on the server", message(remoteCheck("127.0.0.1")));
	}

	@Test
	public void diffUpdateAsksForTheDiffPackageAndCancelInstallsNothing() throws Exception {
		SystemProperties.set("ro.update.protocol", "http");
		servers.put("svp3300-update.xml", xml("<version>3.0.0.2</version><abbr-version>2</abbr-version>"
				+ "<full_file>full.zip</full_file><base-version>0</base-version><diff_file>diff-</diff_file>"));
		servers.put("diff-2-0.zip", "DIFF");

		AlertDialog restart = clickAndWait(remoteCheck(servers.httpAddress()), BUTTON_POSITIVE);
		assertEquals(Arrays.asList("/svp3300-update.xml", "/diff-2-0.zip"), servers.requested);

		// The negative button of the restart dialog finishes the activity without handing any
		// package to recovery.
		click(restart, BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertNull(ShadowRecoverySystem.installedPackage);
	}

	@Test
	public void forcedUpdateWithoutPackageShowsUpdateFailed() throws Exception {
		// The version equals the current one and no package file is named, yet force is true.
		servers.put("svp3300-update.xml", xml("<version>3.0.0.1</version><abbr-version>0</abbr-version><force>true</force>"));

		AlertDialog failed = clickAndWait(remoteCheck("127.0.0.1"), BUTTON_POSITIVE);
		assertEquals("Update failed", message(failed));
	}

	@Test
	public void backgroundCheckNotifiesAndItsIntentOpensTheRemoteCheck() throws Exception {
		servers.put("svp3300-update.xml", NEWER);
		UpdateServers.setServerAddress("127.0.0.1");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// startCommand passes flags 0 and start id 1.
		ServiceController<SystemUpdateService> service = Robolectric.buildService(SystemUpdateService.class).create().startCommand(0, 1);
		// The service stops itself when the check ends, so the preference and the notification can
		// be checked after this.
		await(() -> shadowOf(service.get()).isStoppedBySelf());
		assertTrue(lastUpdate() > 0);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The extra is the string "true", not a boolean.
		assertEquals("true", open.getStringExtra("auto_remote"));

		Robolectric.buildActivity(SystemUpdateActivity.class, open).setup();
		// The auto_remote extra makes the activity open straight on a progress dialog and run the
		// remote check, without the first choice dialog.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertTrue(message(ShadowDialog.getLatestDialog()).contains("Latest version : 3.0.0.2"));
	}

	@Test
	public void backgroundCheckWithoutUpdatePostsNothing() throws Exception {
		servers.put("svp3300-update.xml", SAME);
		UpdateServers.setServerAddress("127.0.0.1");

		ServiceController<SystemUpdateService> service = Robolectric.buildService(SystemUpdateService.class).create().startCommand(0, 1);
		await(() -> shadowOf(service.get()).isStoppedBySelf());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}
}
