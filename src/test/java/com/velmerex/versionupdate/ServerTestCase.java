package com.velmerex.versionupdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmerex.versionupdate.download.ImageLoader;
import com.velmerex.versionupdate.patch.PatchUpdateManager;
import com.velmerex.versionupdate.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import stubs.UpdateServer;

/**
 * Runs the library from a Robolectric-built Activity against the stubs/ update server, which
 * publishes the release that a temporary folder holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

	static final String PACKAGE = "com.velmerex.versionupdate";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected UpdateServer server;
	protected File folder;
	protected Activity activity;
	protected final List<Integer> errors = new ArrayList<>();
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void startServer() throws Exception {
		// The library keeps these as process-wide singletons; each test gets a new process here.
		for (Class<?> type : new Class<?>[] {VersionCheck.class, PatchUpdateManager.class, ImageLoader.class}) {
			Field self = type.getDeclaredField("mSelf");
			self.setAccessible(true);
			self.set(null, null);
		}
		folder = temp.newFolder("release");
		server = new UpdateServer(0, folder);
		System.setProperty("apkupdate.check.url", "http://127.0.0.1:" + server.getPort() + "/appupdate/app");
		ShadowPausedAsyncTask.overrideExecutor(background);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("apkupdate.check.url");
	}

	/** A manager whose error() also records each code. */
	protected VersionUpdateManager manager() {
		return new VersionUpdateManager(activity) {
			@Override
			public void error(UpdateException exception) {
				errors.add(exception.getErrorCode());
				super.error(exception);
			}
		};
	}

	/** Runs every background task, then the main looper, until both are idle. */
	protected void runAll() {
		do {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.hasQueuedTasks());
	}

	protected interface Call {
		void run() throws UpdateException;
	}

	/** The code of the UpdateException that the call throws. */
	protected static int codeOf(Call call) {
		try {
			call.run();
		} catch (UpdateException e) {
			return e.getErrorCode();
		}
		throw new AssertionError("no UpdateException");
	}

	protected static byte[] randomBytes(int size, long seed) {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		return data;
	}

	protected File write(String name, byte[] data) throws IOException {
		File file = new File(folder, name);
		Files.write(file.toPath(), data);
		return file;
	}

	/** Publishes release vercode 2 of this package; extra holds key, value pairs. */
	protected void publish(byte[] apk, String... extra) throws IOException {
		write("app.apk", apk);
		Properties release = new Properties();
		release.setProperty("name", "Demo App");
		release.setProperty("package", PACKAGE);
		release.setProperty("vercode", "2");
		release.setProperty("vername", "2.0");
		release.setProperty("verdesc", "Faster start");
		release.setProperty("installmodel", "false");
		release.setProperty("apk", "app.apk");
		for (int i = 0; i < extra.length; i += 2) {
			release.setProperty(extra[i], extra[i + 1]);
		}
		try (FileOutputStream out = new FileOutputStream(new File(folder, "release.properties"))) {
			release.store(out, null);
		}
	}

	/** Checks, and returns the last dialog shown. */
	protected Dialog check(VersionUpdateManager manager) {
		manager.check();
		runAll();
		return ShadowDialog.getLatestDialog();
	}

	/** Taps update on the update dialog and runs the download to its end. */
	protected void update(Dialog dialog) {
		dialog.findViewById(2).performClick();
		runAll();
	}

	protected void checkAndUpdate(VersionUpdateManager manager) {
		update(check(manager));
	}

	/** The file that the started install intent names, checked to be the given APK. */
	protected String installedFile(byte[] apk) throws IOException {
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		String path = install.getData().getPath();
		assertEquals(Utils.getFileMD5(write("expected", apk)), Utils.getFileMD5(new File(path)));
		return path;
	}

	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
