package com.velmerex.versionupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CheckTest extends ServerTestCase {

	@Test
	public void newerReleaseShowsUpdateDialog() throws Exception {
		publish(randomBytes(3000, 1));
		new VersionUpdateManager(activity).check();
		runAll();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertTrue(shown.get(0) instanceof ProgressDialog);
		assertFalse(shown.get(0).isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof UpdateDialog);
		assertTrue(dialog.isShowing());
		assertTrue(texts(dialog.getWindow().getDecorView()).containsAll(
				Arrays.asList("Demo App", "Version 2.0", "Size: 2.9 KB", "Faster start")));

		dialog.findViewById(4).performClick();
		runAll();
		assertFalse(dialog.isShowing());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void sameVersionGivesNoVersionToast() throws Exception {
		publish(randomBytes(3000, 1), "vercode", "0");
		manager().check();
		runAll();
		assertEquals("You have the latest version.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(errors.isEmpty());
	}

	@Test
	public void failuresGiveErrorToast() throws Exception {
		publish(randomBytes(3000, 1), "package", "other.app");
		VersionUpdateManager manager = manager();
		manager.check();
		runAll();
		System.setProperty("apkupdate.check.url", "http://127.0.0.1:" + server.getPort() + "/missing");
		manager.check();
		runAll();
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("apkupdate.check.url", "http://127.0.0.1:" + socket.getLocalPort() + "/appupdate/app");
		}
		manager.check();
		runAll();
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		manager.check();
		runAll();
		assertEquals(Arrays.asList(201, 404, 101, 102), errors);
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals("The update failed.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
	}
}
