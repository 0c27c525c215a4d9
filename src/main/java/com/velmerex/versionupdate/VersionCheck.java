package com.velmerex.versionupdate;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velmerex.versionupdate.data.UpdateResult;
import com.velmerex.versionupdate.data.Version;
import com.velmerex.versionupdate.utils.Utils;

/**
 * 版本检测类，用于检测服务器上是否有最新版本，并返回是否有新版本，新版本的信息等
 */
public class VersionCheck {

    /**
	 * 检测url
	 */
	private static final String APK_CHECK_URL = "https://testupdate.example/appupdate/app";

	/**
	 * 检测异步任务
	 */
	class CheckTask extends AsyncTask<String, Void, Object> {

		/**
		 * 检测到是否有最新 版本回调接口
		 */
		private CheckObserver mCheckObserver;

		/**
		 * 上下文
		 */
		private Context mContext;

		public CheckTask(Context context, CheckObserver observer) {
			mContext = context;
			mCheckObserver = observer;
		}

		/**
		 * Failures are returned as a value instead of thrown, so onPostExecute can hand them to
		 * the observer on the UI thread. A missing url still throws here and never reaches the
		 * observer.
		 */
		@Override
		protected Object doInBackground(String... urls) {
			if (urls == null || urls.length == 0) {
				throw new IllegalArgumentException("url must be the first argument.");
			}
			try {
				return UpdateResult.parse(Utils.getRequestUpdateFromUrl(mContext, urls[0]));
			} catch(UpdateException e) {
				e.printStackTrace();
				return e;
			}
		}

		/**
		 * Runs on the UI thread. A null result or null observer is dropped silently. A successful
		 * reply goes to newVersion when it holds a release and to noVersion when it holds none; a
		 * reply that is not a success is reported through error with ERROR_SERVER and the server's
		 * error text.
		 */
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result == null ||mCheckObserver == null) return;
			if (result instanceof UpdateResult) {
				UpdateResult ur = (UpdateResult) result;
				Log.i("UpdateCheck", result.toString());
				if (ur.isResult() && ur.isHasVersion()) {
					mCheckObserver.newVersion(ur.getApp());
				} else if (ur.isResult()) {
					mCheckObserver.noVersion();
				} else {
					mCheckObserver.error(new UpdateException(UpdateException.ERROR_SERVER, ur.getError()));
				}
			} else if (result instanceof UpdateException) {
				mCheckObserver.error((UpdateException) result);
			}
		}
	}

	/**
	 * 检测到版本的回调接口
	 */
	public interface CheckObserver {

		/**
		 * 检测到新的版本
		 * @param v 版本
		 */
		public void newVersion(Version v);

		/**
		 * 没有新的版本
		 */
		public void noVersion();
		
		/**
		 * 发生了错误
		 */
		public void error(UpdateException e);
	}

	/**
	 * 自身
	 */
	private static VersionCheck mSelf = null;

	/**
	 * 获取实例
	 * @param context 上下文
	 * @return 检测实例 
	 */
	public static synchronized VersionCheck getInstance(Context context) {
		// Only the application context of the first call is kept. Contexts passed later are ignored.
		if (mSelf == null) {
			mSelf = new VersionCheck(context.getApplicationContext());
		}
		return mSelf;
	}

	/**
	 * 上下文
	 */
	private Context mContext;

	/**
	 * @param context 上下文
	 */
	private VersionCheck(Context context) {
		mContext = context;
	}

	/**
	 * 检测当前是否有新的版本
	 * @param observer 回调
	 */
	public void check(CheckObserver observer) {
		// Each call starts a separate task with its own observer, so overlapping checks are not
		// merged. AsyncTask requires execute to be called on the UI thread.
		CheckTask checkTask = new CheckTask(mContext, observer);
		// The system property apkupdate.check.url, when set, points the check at another server.
		checkTask.execute(System.getProperty("apkupdate.check.url", APK_CHECK_URL));
	}
}
