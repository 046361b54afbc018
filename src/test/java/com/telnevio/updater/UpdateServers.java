package com.telnevio.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.telnevio.updater.stubs.ShadowRecoverySystem;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Real update servers on this machine, both serving one folder: ftp on 127.0.0.1:21, http on a free port. */
class UpdateServers extends ExternalResource {
	File dir;
	FtpServer ftp;
	HttpServer http;
	/**
	 * The http handler threads add paths while the test thread reads them, hence the copy-on-write
	 * list.
	 */
	final List<String> requested = new CopyOnWriteArrayList<String>();

	@Override
	protected void before() throws Exception {
		dir = Files.createTempDirectory("update").toFile();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(dir.getPath());
		factory.getUserManager().save(anonymous);
		ftp = factory.createServer();
		ftp.start();

		// Port 0 picks a free port, which httpAddress then reports.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requested.add(path);
			// The request path begins with "/", and File(dir, path) resolves it under dir.
			File f = new File(dir, path);
			if (f.isFile()) {
				exchange.sendResponseHeaders(200, f.length());
				Files.copy(f.toPath(), exchange.getResponseBody());
			} else {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		http.start();
	}

	@Override
	protected void after() {
		ftp.stop();
		http.stop(0);
	}

	void put(String name, String content) throws Exception {
		Files.write(new File(dir, name).toPath(), content.getBytes("UTF-8"));
	}

	String httpAddress() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	static void setServerAddress(String address) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(SystemUpdateSetting.KEY_SERVER_ADDR, address).commit();
	}

	/** Runs the main looper until done holds, while the download threads answer. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Tries at most 500 rounds of 20 ms, about 10 seconds, before the final assertion fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// Idling runs what the background threads posted to the main looper, such as new
			// dialogs.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static AlertDialog click(AlertDialog dialog, int which) {
		// Idling after the click runs the work the click posted before the caller looks at the
		// result.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** Clicks a button, then waits for the next dialog that is no progress bar. */
	static AlertDialog clickAndWait(AlertDialog dialog, int which) throws InterruptedException {
		click(dialog, which);
		await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Skips the clicked dialog itself, dialogs already dismissed, and progress bars.
			return d != dialog && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The package reached the recovery stand-in and the device rebooted into "recovery". */
	static void assertInstalled(File pkg) {
		// File equality compares paths, so the same path under another File object passes.
		assertEquals(pkg, ShadowRecoverySystem.installedPackage);
		PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		// The list must hold exactly one reboot, with the reason "recovery".
		assertEquals(Arrays.asList("recovery"), shadowOf(pm).getRebootReasons());
	}

	static String message(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}
}
