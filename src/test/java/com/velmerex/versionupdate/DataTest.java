package com.velmerex.versionupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Parcel;

import com.velmerex.versionupdate.data.UpdateResult;
import com.velmerex.versionupdate.data.Version;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

	private static final String RELEASE = "{\"name\":\"Demo\",\"vercode\":7,\"vername\":\"7.1\",\"package\":\"a.b\","
			+ "\"patch\":true,\"patchurl\":\"http://h/p\",\"patchsize\":12,\"patchmd5\":\"pm\",\"filename\":\"a.apk\","
			+ "\"verdesc\":\"d\",\"installmodel\":true,\"size\":99,\"md5\":\"m\",\"url\":\"http://h/a\",\"iconurl\":\"http://h/i\"}";

	@Test
	public void versionSurvivesParcelAndIntent() {
		Version version = Version.parse(RELEASE);
		Parcel parcel = Parcel.obtain();
		version.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Version copy = Version.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(version.toString(), copy.toString());
		assertEquals(12, copy.getPatchsize());
		assertEquals("pm", copy.getPatchmd5());
		assertTrue(copy.isInstallmodel());

		Intent intent = new Intent().putExtra("v", version);
		Parcel wire = Parcel.obtain();
		intent.writeToParcel(wire, 0);
		wire.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(wire);
		received.setExtrasClassLoader(Version.class.getClassLoader());
		Version fromIntent = received.getParcelableExtra("v");
		assertEquals(version.toString(), fromIntent.toString());
	}

	@Test
	public void versionParseNeedsEveryKey() throws Exception {
		JSONObject json = new JSONObject(RELEASE);
		json.remove("patchmd5");
		assertNull(Version.parse(json.toString()));
		assertNull(Version.parse("{not json"));
		assertNull(Version.parse(""));
	}

	@Test
	public void updateResultParse() throws Exception {
		UpdateResult none = UpdateResult.parse("{\"result\":true,\"umeng\":false,\"apps\":[]}");
		assertTrue(none.isResult());
		assertFalse(none.isHasVersion());

		UpdateResult refused = UpdateResult.parse("{\"result\":false,\"umeng\":false,\"error\":\"unknown\"}");
		assertFalse(refused.isResult());
		assertEquals("unknown", refused.getError());
		assertNull(UpdateResult.parse("{\"result\":false,\"umeng\":false}").getError());

		UpdateResult release = UpdateResult.parse("{\"result\":true,\"umeng\":true,\"apps\":[" + RELEASE + "]}");
		assertTrue(release.isHasVersion());
		assertEquals(7, release.getApp().getVersionCode());
		for (String bad : new String[] {"{\"result\":true}", "{\"result\":true,\"umeng\":false,\"apps\":[{\"name\":\"Demo\"}]}"}) {
			try {
				UpdateResult.parse(bad);
				fail(bad);
			} catch (UpdateException e) {
				assertEquals(UpdateException.ERROR_SERVER, e.getErrorCode());
			}
		}
	}
}
