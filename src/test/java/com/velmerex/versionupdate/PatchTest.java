package com.velmerex.versionupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.velmerex.versionupdate.data.Version;
import com.velmerex.versionupdate.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PatchTest extends ServerTestCase {

	private byte[] newApk;

	/** Publishes a patch release made with Debian's bsdiff from the APK installed at sourceDir. */
	private File publishPatch() throws Exception {
		byte[] oldApk = randomBytes(100000, 6);
		newApk = oldApk.clone();
		System.arraycopy(randomBytes(3000, 7), 0, newApk, 40000, 3000);
		File old = temp.newFile("old.apk");
		Files.write(old.toPath(), oldApk);
		File apk = write("app.apk", newApk);
		Process bsdiff = new ProcessBuilder("bsdiff", old.getPath(), apk.getPath(), new File(folder, "app.patch").getPath())
				.inheritIO().start();
		assertEquals(0, bsdiff.waitFor());
		publish(newApk, "patch", "app.patch", "patchfrom", "0");
		installAt(old.getPath());
		return new File(folder, "app.patch");
	}

	private void installAt(String sourceDir) {
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.sourceDir = sourceDir;
	}

	@Test
	public void patchReleaseBuildsAndInstallsNewApk() throws Exception {
		File patch = publishPatch();
		Dialog dialog = check(manager());
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("Size: " + Utils.formatBytes(patch.length())));
		update(dialog);
		assertTrue(errors.isEmpty());
		installedFile(newApk);
	}

	@Test
	public void patchFailuresGiveErrorToast() throws Exception {
		File patch = publishPatch();
		byte[] corrupt = Files.readAllBytes(patch.toPath());
		for (int i = 40; i < corrupt.length; i++) {
			corrupt[i] ^= 0x5a;
		}
		Files.write(patch.toPath(), corrupt);
		VersionUpdateManager manager = manager();
		checkAndUpdate(manager);
		installAt(new File(folder, "gone.apk").getPath());
		checkAndUpdate(manager);

		Version other = new Version();
		other.setPackageName("not.installed");
		assertEquals(UpdateException.ERROR_ARGUMENT, codeOf(() -> manager.patch(other, patch.getPath())));
		assertEquals(Arrays.asList(UpdateException.ERROR_PATCH, UpdateException.ERROR_FILE), errors);
		assertEquals("The update failed.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
