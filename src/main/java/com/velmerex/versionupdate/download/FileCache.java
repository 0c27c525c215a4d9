/*
 * Builds paths for downloaded files under <external storage>/Download/<package>/<subdirectory>,
 * creating the directory when the object is built. File names come from url.hashCode() plus the
 * FileType extension, with ".temp" added while a download is in progress, so the same url and type
 * always map to the same pair of files. Every path lookup first checks that external storage is
 * mounted and throws UpdateException otherwise. A static helper reports free external space for
 * size checks before downloading.
 */
package com.velmerex.versionupdate.download;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.velmerex.versionupdate.UpdateException;

import java.io.File;

/**
 * 存放文件的地方
 */
public class FileCache {
	/**
	 * Each type supplies the file extension used in cache names.
	 */
	public enum FileType {
		APK("apk"),
		IMAGE("jpg"),
		PATCH("patch");
		private String mType;
		FileType(String type) {
			this.mType = type;
		}
		
		public String getValue() {
			return mType;
		}
	}
	
	private static final String FILE_CACHE_NAME = "Download";
	
	private File mFileCache;
	
	public FileCache(Context context, String type) {
		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory()).append(File.separator).append(FILE_CACHE_NAME)
			.append(File.separator).append(context.getPackageName());
		// An empty type puts files directly in the package directory.
		if (!TextUtils.isEmpty(type)) {
			sb.append(File.separator).append(type);
		}
		mFileCache = new File(sb.toString());
		if (!mFileCache.exists()) {
			mFileCache.mkdirs();
		}
	}
	
	/**
	 * 判断外部存储器是否可用
	 * @return true表示可以使用
	 */
	public static boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 获取外部存储器可用容量
	 * @return 外部存储器可用容量（字节）
	 */
	public static long getAvailableExternalMemorySize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
		// 4096000.
		return availableBlocks * blockSize;
	}
	/**
	 * 根据名字获取路径
	 * @param fileName 文件名
	 * @throws UpdateException 
	 */
	private String getFilePath(String fileName) throws UpdateException {
		// Paths are built only while storage is mounted, so callers get an exception instead of an
		// unusable path.
		if (externalMemoryAvailable()) {
			String filePath = mFileCache.getAbsolutePath();
			if (!filePath.endsWith(File.separator)) {
				filePath += File.separator;
			}
			return (filePath + fileName);
		} else {
			throw new UpdateException(UpdateException.ERROR_NO_EXTERNAL_MEMORY, UpdateException.ERROR_MESSAGE_NO_EXTERNAL_MEMORY);
		}		
	}
	
	/**
	 * 通过url取得文件
	 * @param url 下载地址
	 * @param fileType APK或映像
	 * @throws UpdateException 
	 */
	public File getFile(String url, FileType fileType) throws UpdateException {
		// Returns null when nothing is stored yet, so callers can tell "not downloaded" apart from
		// the exception for missing storage.
		String filePath = getFilePath(url, fileType);
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}
	
	public File getApkFile(String url) throws UpdateException {
		return getFile(url, FileType.APK);
	}
	/**
	 * 获取文件路径
	 * @param url 下载地址
	 * @param fileType APK或映像
	 * @throws UpdateException 
	 */
	public String getFilePath(String url, FileType fileType) throws UpdateException {
		StringBuilder sb = new StringBuilder();
		// A url whose hashCode is -12345 with APK becomes "-12345.apk"; the hash can be negative,
		// so names may start with '-'.
		sb.append(String.valueOf(url.hashCode())).append(".").append(fileType.getValue());
		return getFilePath(sb.toString());
	}
	
	/**
	 * 获取APK的路径
	 * @param url 下载地址
	 * @return APK路径
	 * @throws UpdateException 
	 */
	public String getApkFilePath(String url) throws UpdateException {
		return getFilePath(url, FileType.APK);
	}
	
	/**
	 * 获取临时文件路径
	 * @param url 下载地址
	 * @param fileType APK或映像
	 * @return 临时文件路径
	 * @throws UpdateException 
	 */
	public String getTempFilePath(String url, FileType fileType) throws UpdateException {
		StringBuilder sb = new StringBuilder();
		// The ".temp" suffix keeps a partial download apart from the finished file, which
		// DownloadTask creates by renaming.
		sb.append(String.valueOf(url.hashCode())).append(".").append(fileType.getValue()).append(".temp");
		return getFilePath(sb.toString());
	}
	
	/**
	 * 获取APK临时文件路径
	 * @param url 下载地址
	 * @return 临时文件路径
	 * @throws UpdateException 
	 */
	public String getApkTempFilePath(String url) throws UpdateException {
		return getTempFilePath(url, FileType.APK);
	}
}
