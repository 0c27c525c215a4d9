/*
 * Downloads a file in the background, reusing a cached copy when one exists and checking it
 * against an optional MD5. doInBackground looks up the cached file through FileCache and deletes
 * it if its digest does not match. When no usable copy remains, it calls downFile, which resumes a
 * partial ".temp" file with an HTTP Range request, appends chunks while publishing progress, and
 * renames the finished temp file to its final cache path. The result reaches the UI thread as
 * either a File or an UpdateException, and onPostExecute passes it to the observer's finish or
 * error when an observer is set.
 */
package com.velmerex.versionupdate.download;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.velmerex.versionupdate.UpdateException;
import com.velmerex.versionupdate.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import junit.framework.Assert;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Task parameters are the url followed by an optional md5; progress values are total bytes,
 * downloaded bytes and percent; the result is a File, an UpdateException or null.
 */
public class DownloadTask extends AsyncTask<String, Long, Object> {

	private DownloadObserver mDownloadObserver;

	private FileCache mFileCache;

	private Context mContext;
	
	/**
	 * Subdirectory name given to FileCache, so downloads land in <external
	 * storage>/Download/<package>/download.
	 */
	private static final String CACHE_FILE = "download";
	
	private FileCache.FileType mType;
	
	static public interface DownloadObserver {
		void prepare();
		/**
		 * total and downloaded are byte counts and percent is 0 to 100, all taken from downFile's
		 * publishProgress call.
		 */
		void process(long total, long downloaded, int percent);
		void finish(String fileName);
		void error(UpdateException ue);
	}
	
	public DownloadTask(Context context, DownloadObserver downloadObserver, FileCache.FileType type) {
		Assert.assertNotNull(context);
		this.mContext = context;
		this.mFileCache = new FileCache(context, CACHE_FILE);
		this.mDownloadObserver = downloadObserver;
		this.mType = type;
	}
	
	@Override
	protected Object doInBackground(String... params) {
		// This exception is not caught here, so it never reaches the observer's error callback.
		if ((params.length == 0) || TextUtils.isEmpty(params[0])) {
			throw new IllegalArgumentException("url must be the first argument");
		}
		String url = params[0];
		String md5 = "";
		if (params.length > 1) {
			md5 = params[1];
		}
		try {
			File file = mFileCache.getFile(url, mType);
			// Without an md5 any cached file is kept as is; with one, an unreadable or different
			// digest deletes the file and forces a fresh download.
			if (file != null && !TextUtils.isEmpty(md5)) {
				String oldMd5 = Utils.getFileMD5(file);
				if (TextUtils.isEmpty(oldMd5) || !(oldMd5.equalsIgnoreCase(md5))) {
					file.delete();
					file = null;
				}
			}
			if (file == null) {
				file = downFile(url);
				// A fresh download that fails the digest check is deleted, so the next run does
				// not resume from bad bytes.
				if (file != null && !TextUtils.isEmpty(md5)) {
					String newMd5 = Utils.getFileMD5(file);
					if (TextUtils.isEmpty(newMd5) || !(newMd5.equalsIgnoreCase(md5))) {
						file.delete();
						throw new UpdateException(UpdateException.ERROR_NETWORK_TRANSMISSION, "md5 of downloaded file does not match");
					}
				}
			}
			return file;
		} catch (UpdateException e) {
			e.printStackTrace();
			// Returning the exception instead of throwing it lets onPostExecute route it to
			// error() on the UI thread.
			return e;
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		if (mDownloadObserver != null) {
			mDownloadObserver.process(values[0], values[1], values[2].intValue());
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (mDownloadObserver != null) {
			// A null result, for example when the temp file vanished before rename, triggers
			// neither finish nor error.
			if (result == null) {
				return;
			}
			if (result instanceof File) {
				mDownloadObserver.finish(((File) result).getAbsolutePath());
			} else if (result instanceof UpdateException) {
				mDownloadObserver.error((UpdateException) result);
			}
		}
	}
	
	private File downFile(String url) throws UpdateException {
		if (!isNetworkConnected()) {
			throw new UpdateException(UpdateException.ERROR_NETWORK_UNCONNECTED, "The network is not connected");
		}
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		InputStream is = null;
		RandomAccessFile fileOutputStream = null;
		File file = null;
		try {
			byte[] buf = new byte[1024];
			int ch = -1;
			long count = 0;
			int percent = -1;
			// The temp name is the url hash plus the type extension and ".temp", so a later
			// download of the same url and type resumes this file.
			file = new File(mFileCache.getTempFilePath(url, mType));
			if (!file.exists()) {
				file.createNewFile();
			}
			count = file.length();
			// Asks only for the missing tail; with 4096 bytes already on disk the header is
			// "bytes=4096-".
			get.addHeader("Range", "bytes=" + count + "-");
			HttpResponse response = client.execute(get); 
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT) {
				// An error page is not the file; the next try starts the file again.
				file.delete();
				throw new UpdateException(UpdateException.ERROR_NETWORK_TRANSMISSION, "download failed with HTTP status " + status);
			}
			if (status == HttpStatus.SC_OK && count > 0) {
				// The server ignored the range and sends the whole file.
				file.delete();
				file.createNewFile();
				count = 0;
			}
			HttpEntity entity = response.getEntity();  
			// Total size is the bytes on disk plus what the server reports as remaining, e.g. 4096
			// + 10000 = 14096.
			long length = count + entity.getContentLength();//获取文件大小
			// When the total would not fit in free external space the request is aborted, and the
			// temp file stays for a later resume.
			if (length >= FileCache.getAvailableExternalMemorySize()) {
				get.abort();
				get = null;
				throw new UpdateException(UpdateException.ERROR_LOW_EXTERNAL_MEMORY_SIZE, UpdateException.ERROR_MESSAGE_LOW_EXTERNAL_MEMORY_SIZE);
			}
			is = entity.getContent(); 
			if (is != null) {
				fileOutputStream = new RandomAccessFile(file, "rw"); 
				while((ch = is.read(buf)) != -1) {
					// Seeking to count before every write places each chunk right after the bytes
					// already saved, including resumed ones.
					fileOutputStream.seek(count);
					fileOutputStream.write(buf, 0, ch); 
					count += ch;
					// With 7048 of 14096 bytes this gives 50; progress is published only when the
					// whole-number percent changes.
					int current = (int) ((double) count / length * 100);
					if (percent != current) {
						// Call record progressbar
						percent = current;
						publishProgress(length, count, (long) percent);
					}
				}
			}
			fileOutputStream.close();
			fileOutputStream = null;
			// The finished temp file moves to the final name, which getFile finds on the next run.
			file = rename(file, mFileCache.getFilePath(url, mType));
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new UpdateException(UpdateException.ERROR_NETWORK_TRANSMISSION, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new UpdateException(UpdateException.ERROR_NETWORK_TRANSMISSION, e.getMessage());
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
					fileOutputStream = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				fileOutputStream = null;
			}

			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				is = null;
			}

			// Aborting the request releases its connection even after a normal finish.
			if (get != null) {
				get.abort();
				get = null;
			}
		}
		return file;
	}
	
	private File rename(File file, String newName) {
		File nFile = null;
		if (file != null && file.exists()) {
			nFile = new File(newName);
			file.renameTo(nFile);
		}
		return nFile;
	}
	
	public boolean isNetworkConnected() {
		return Utils.isNetworkConnected(mContext);
	}
	
}
