/*
 * Rebuilds a new APK from an old APK and a downloaded patch, writing the result into a FileCache
 * directory named after the host package. patchUpdate checks its inputs and deletes any earlier
 * output for the same package and version. It then calls BsdiffJNI.applyPatch and returns the
 * output path. getInstance keeps one process-wide instance built from the application context.
 */
package com.velmerex.versionupdate.patch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velmerex.versionupdate.UpdateException;
import com.velmerex.versionupdate.download.FileCache;
import com.velmerex.versionupdate.utils.Utils;

import java.io.File;
import java.io.IOException;

public class PatchUpdateManager {
	
	private Context mContext;
	private FileCache mCache;
	private static PatchUpdateManager mSelf = null;
	
	public PatchUpdateManager(Context context) {
		this.mContext = context;
		mCache = new FileCache(mContext, mContext.getPackageName());
	}
	
	/**
	 * For package "pkg" and version 42 this yields "pkg-42".
	 */
	private String createApkName(String packName, int packVersion) {
		return new StringBuilder().append(packName).append("-").append(packVersion).toString();
	}
	
	/**
	 * The first call builds the instance from the application context, so no activity is retained;
	 * later calls ignore their context argument.
	 */
	public static PatchUpdateManager getInstance(Context context) {
		if (mSelf == null) {
			mSelf = new PatchUpdateManager(context.getApplicationContext());
		}
		return mSelf;
	}
	
	/**
	 * 增量更新接口
	 * @param packName 包名
	 * @param newVersion 新应用版本号
	 * @param patch 差异
	 * @throws UpdateException 
	 */
	public String patchUpdate(String packName, int newVersion, String patch) throws UpdateException {
		// Looks up the installed APK path for packName through Utils and uses it as the old file.
		return patchUpdate(packName, Utils.getApkSource(mContext, packName), newVersion, patch);
	}
	
	/**
	 * 增量更新接口
	 * @param packName 包名
	 * @param oldApk 老版本文件路径
	 * @param newVersion 新应用版本号
	 * @param patch 差异文件路径
	 * @throws UpdateException 
	 */
	public String patchUpdate(String packName, String oldApk, int newVersion, String patch) throws UpdateException {
		Log.i("PatchUpdateManager", "patchUpdate packName = " + packName + ", oldApk = " + oldApk + ", newCode = " + newVersion + ", patch = " + patch);
		if (TextUtils.isEmpty(packName) || TextUtils.isEmpty(oldApk) || TextUtils.isEmpty(patch)) {
			throw new IllegalArgumentException(" argument pack, old or patch must not be null");
		}
		File oldFile = new File(oldApk);
		if (!oldFile.exists()) {
			throw new UpdateException(UpdateException.ERROR_FILE, "old file not exist");
		}
		File patchFile = new File(patch);
		if (!patchFile.exists()) {
			throw new UpdateException(UpdateException.ERROR_FILE, "patch file not exist");
		}
		String apkPath = null;
		String apkName = createApkName(packName, newVersion);
		try {
			// The APK name stands in for the url in FileCache, so the output is the hash of
			// "pkg-42" plus ".apk".
			File file = mCache.getApkFile(apkName);
			if (file != null && file.exists()) {
				file.delete();
			}
		} catch (UpdateException e) {
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(oldApk)) {
			apkPath = mCache.getApkFilePath(apkName);
			try {
				BsdiffJNI.applyPatch(oldApk, apkPath, patch);
			} catch (IOException e) {
				e.printStackTrace();
				// Any native failure is reported as ERROR_PATCH, and the native message is not
				// passed on.
				throw new UpdateException(UpdateException.ERROR_PATCH, UpdateException.ERROR_MESSAGE_PATCH);
			}
		}
		return apkPath;
	}
}
