/*
 * Bridges to a native library that builds a new APK from an old APK and a binary patch file.
 * applyPatchToOwn uses the installed app's own APK as the old file, and applyPatch turns a nonzero
 * native result into an IOException.
 */
package com.velmerex.versionupdate.patch;

import android.content.Context;

import java.io.IOException;

public class BsdiffJNI {
	
	static {
		// Runs on first use of the class; if the library cannot be loaded, that first use fails
		// with UnsatisfiedLinkError.
		System.loadLibrary("PatchUpdate");
	}
	
	/**
	 * 合并差异文件与旧的APK
	 * @param oldFile 旧版本
	 * @param newFile 新版本
	 * @param patch 差异文件路径
	 */
	private static native int applyPatchToOldApk(String oldFile, String newFile, String patch);
	
	/**
	 * 合并下载的差异文件与已安装应用的apk
	 * @param context
	 * @param newFile 新版本
	 * @param patch 差异文件路径
	 * @throws IOException
	 */
	public static void applyPatchToOwn(Context context, String newFile, String patch) throws IOException{
		// sourceDir is the path of the installed APK for this context's application.
		applyPatch(context.getApplicationInfo().sourceDir, newFile, patch);
	}
	
	public static void applyPatch(String oldFile, String newFile, String patch) throws IOException {
		if (applyPatchToOldApk(oldFile, newFile, patch) != 0) {
			throw new IOException("applying patch " + patch + " to " + oldFile + " failed");
		}
	}
	
}
