package com.velmerex.versionupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.velmerex.versionupdate.data.Version;
import com.velmerex.versionupdate.download.FileCache;
import com.velmerex.versionupdate.utils.Utils;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends ServerTestCase {

	private static final String COMPLETE = "Downloading: Download complete";

	private Notification lastNotification() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications().get(0);
	}

	@Test
	public void fullApkDownloadsAndInstalls() throws Exception {
		byte[] apk = randomBytes(200000, 2);
		write("icon.png", Files.readAllBytes(Paths.get("src/main/res/drawable/apkupdate_banner_coolui.png")));
		publish(apk, "icon", "icon.png");
		PendingIntent tap = PendingIntent.getActivity(activity, 1, new Intent(), 0);
		VersionUpdateManager manager = manager().setNotificationIconId(17).setPendingIntent(tap);
		Dialog dialog = check(manager);
		ImageView icon = dialog.findViewById(1);
		assertEquals(360, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		update(dialog);
		assertFalse(dialog.isShowing());
		String path = installedFile(apk);
		Notification notification = lastNotification();
		assertEquals("Version 2.0", shadowOf(notification).getContentTitle());
		assertEquals(COMPLETE, shadowOf(notification).getContentText());
		assertEquals(17, notification.icon);
		assertSame(tap, notification.contentIntent);

		// A second update of the release reuses the cached APK: the server no longer has it.
		dialog = check(manager);
		new File(folder, "app.apk").delete();
		update(dialog);
		assertEquals(path, installedFile(apk));
		assertTrue(errors.isEmpty());
	}

	@Test
	public void resumedDownloadEndsAtHundredPercent() throws Exception {
		byte[] apk = randomBytes(200000, 3);
		publish(apk);
		String url = "http://127.0.0.1:" + server.getPort() + "/files/app.apk";
		String tempPath = new FileCache(activity, "download").getTempFilePath(url, FileCache.FileType.APK);
		Files.write(Paths.get(tempPath), Arrays.copyOf(apk, 120000));
		final List<Integer> percents = new ArrayList<>();
		checkAndUpdate(new VersionUpdateManager(activity) {
			@Override
			public void onDownloadProcess(Version version, long total, long current, int percent) {
				assertEquals(apk.length, total);
				percents.add(percent);
				super.onDownloadProcess(version, total, current, percent);
			}
		});
		assertEquals(60, (int) percents.get(0));
		assertEquals(100, (int) percents.get(percents.size() - 1));
		assertEquals(COMPLETE, shadowOf(lastNotification()).getContentText());
		assertNotNull(lastNotification().getSmallIcon());
		installedFile(apk);
	}

	@Test
	public void downloadFollowsHttpStatus() throws Exception {
		byte[] apk = randomBytes(60000, 8);
		HttpServer noRanges = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		noRanges.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		noRanges.start();
		Version version = new Version();
		version.setUrl("http://127.0.0.1:" + noRanges.getAddress().getPort() + "/app.apk");
		version.setMd5(Utils.getFileMD5(write("app.apk", apk)));
		String tempPath = new FileCache(activity, "download").getTempFilePath(version.getUrl(), FileCache.FileType.APK);
		Files.write(Paths.get(tempPath), Arrays.copyOf(apk, 20000));
		VersionUpdateManager manager = manager();
		manager.newVersion(version);
		update(ShadowDialog.getLatestDialog());
		noRanges.stop(0);
		installedFile(apk);

		// Without an md5 to check, a missing file's error page must not be installed.
		version.setUrl("http://127.0.0.1:" + server.getPort() + "/files/missing.apk");
		version.setMd5("");
		manager.newVersion(version);
		update(ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList(101), errors);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void downloadFailuresGiveErrorToast() throws Exception {
		publish(randomBytes(50000, 4));
		VersionUpdateManager manager = manager();
		Dialog dialog = check(manager);
		write("app.apk", randomBytes(50000, 5));
		update(dialog);

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		checkAndUpdate(manager);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		checkAndUpdate(manager);

		assertEquals(Arrays.asList(101, 112, 111), errors);
		assertEquals("The update failed.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
