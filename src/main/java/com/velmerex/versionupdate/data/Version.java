/*
 * Holds one update entry as the server describes it: the package's identity and version, the full
 * APK's URL, size and checksum, and optional patch data with its own URL, size and checksum. The
 * two parse methods build an instance from JSON and return null on empty or malformed input, so
 * callers test for null instead of catching exceptions. Instances travel between components as a
 * Parcelable, and the parcel constructor must read fields in exactly the order writeToParcel
 * writes them.
 */
package com.velmerex.versionupdate.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Version implements Parcelable {
	private String name;
	private int versionCode;
	private String versionName;
	private String packageName;
	private String filename;
	private String verdesc;
	private boolean installmodel;
	private long size;
	private String md5;
	private String url;
	private String icon;

	private boolean patch;
	private String patchurl;
	private long patchsize;
	private String patchmd5;

	public Version() {
	}

	/**
	 * Booleans arrive as ints, and only 1 means true. A new field must be added at the same
	 * position here and in writeToParcel, or every later field is read from the wrong slot.
	 */
	private Version(Parcel source) {
		name = source.readString();
		versionCode = source.readInt();
		versionName = source.readString();
		packageName = source.readString();
		filename = source.readString();
		verdesc = source.readString();
		installmodel = source.readInt() == 1;
		size = source.readLong();
		md5 = source.readString();
		url = source.readString();
		icon = source.readString();
		patch = source.readInt() == 1;
		patchurl = source.readString();
		patchsize = source.readLong();
		patchmd5 = source.readString();
	}

	/**
	 * Empty text, or text that is not a JSON object, gives null instead of an exception.
	 */
	public static Version parse(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			return parse(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * All fifteen keys are required: one missing key, or a value of the wrong kind such as
	 * non-numeric text for vercode, makes the whole result null. Some JSON keys differ from the
	 * field names: vercode fills versionCode, vername fills versionName, package fills packageName
	 * and iconurl fills icon.
	 */
	public static Version parse(JSONObject jsonObject) {
		if (null == jsonObject) {
			return null;
		}
		Version versionInfo = new Version();
		try {
			versionInfo.name = jsonObject.getString("name");
			versionInfo.versionCode = jsonObject.getInt("vercode");
			versionInfo.versionName = jsonObject.getString("vername");
			versionInfo.packageName = jsonObject.getString("package");
			versionInfo.patch = jsonObject.getBoolean("patch");
			versionInfo.patchurl = jsonObject.getString("patchurl");
			versionInfo.patchsize = jsonObject.getLong("patchsize");
			versionInfo.patchmd5 = jsonObject.getString("patchmd5");
			versionInfo.filename = jsonObject.getString("filename");
			versionInfo.verdesc = jsonObject.getString("verdesc");
			versionInfo.installmodel = jsonObject.getBoolean("installmodel");
			versionInfo.size = jsonObject.getLong("size");
			versionInfo.md5 = jsonObject.getString("md5");
			versionInfo.url = jsonObject.getString("url");
			versionInfo.icon = jsonObject.getString("iconurl");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return versionInfo;
	}

	/**
	 * Zero means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public String getFilename() {
		return filename;
	}

	public String getIcon() {
		return icon;
	}

	public String getMd5() {
		return md5;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getPatchmd5() {
		return patchmd5;
	}

	public long getPatchsize() {
		return patchsize;
	}

	public String getPatchurl() {
		return patchurl;
	}

	public long getSize() {
		return size;
	}

	public String getUrl() {
		return url;
	}

	public String getVerionDescribe() {
		return verdesc;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public boolean isInstallmodel() {
		return installmodel;
	}

	public boolean isPatch() {
		return patch;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setInstallmodel(boolean installmodel) {
		this.installmodel = installmodel;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setPatch(boolean patch) {
		this.patch = patch;
	}

	public void setPatchmd5(String patchmd5) {
		this.patchmd5 = patchmd5;
	}

	public void setPatchsize(long patchsize) {
		this.patchsize = patchsize;
	}

	public void setPatchurl(String patchurl) {
		this.patchurl = patchurl;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVerionDescribe(String verionDescribe) {
		this.verdesc = verionDescribe;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/**
	 * Builds a one-line summary of the fields; patchsize and patchmd5 are not included.
	 */
	@Override
	public String toString() {
		return "name:" + name + //
				", versionCode:" + versionCode + //
				", versionName:" + versionName //
				+ ", package:" + packageName //
				+ ", filename:" + filename //
				+ ", updateInfo:" + verdesc //
				+ ", installmodel:" + installmodel //
				+ ", size:" + size //
				+ ", url:" + url //
				+ ", icon:" + icon //
				+ ", md5:" + md5 //
				+ ", patch:" + patch //
				+ ", patchurl:" + patchurl;
	}

	/**
	 * The Parcelable framework uses this to rebuild instances through the private parcel
	 * constructor and to allocate typed arrays.
	 */
	public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
		@Override
		public Version[] newArray(int size) {
			return new Version[size];
		}

		@Override
		public Version createFromParcel(Parcel source) {
			return new Version(source);
		}
	};

	/**
	 * Booleans are written as 1 or 0, in the same field order the parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(versionCode);
		dest.writeString(versionName);
		dest.writeString(packageName);
		dest.writeString(filename);
		dest.writeString(verdesc);
		dest.writeInt(installmodel ? 1 : 0);
		dest.writeLong(size);
		dest.writeString(md5);
		dest.writeString(url);
		dest.writeString(icon);
		dest.writeInt(patch ? 1 : 0);
		dest.writeString(patchurl);
		dest.writeLong(patchsize);
		dest.writeString(patchmd5);
	}
}
