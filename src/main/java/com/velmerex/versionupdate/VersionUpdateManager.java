/*
 * Drives an in-app update on Android. check() shows a loading indicator, asks the VersionCheck
 * singleton for a newer version and passes the outcome to this object's own observer methods. For
 * a new version, a dialog offers the update; accepting starts a DownloadTask for either a full APK
 * or a patch, and its progress appears in one status-bar notification. A finished patch is first
 * turned into an APK through PatchUpdateManager, and the resulting file goes to the installer.
 * Failures at any stage end in the same error toast.
 */
package com.velmerex.versionupdate;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.velmerex.versionupdate.data.Version;
import com.velmerex.versionupdate.download.DownloadTask;
import com.velmerex.versionupdate.download.FileCache;
import com.velmerex.versionupdate.patch.PatchUpdateManager;
import com.velmerex.versionupdate.utils.ResourceUtil;
import com.velmerex.versionupdate.utils.Utils;

public class VersionUpdateManager implements VersionCheck.CheckObserver {
	public final static String TAG = "ApkUpdateManager";

	/**
	 * Holds the Activity given to the constructor. Dialogs, toasts and the notification are built
	 * from it, while the download task gets its application context.
	 */
	private Context mContext;
	/**
	 * The running download's progress notification. Null means the next progress callback builds a
	 * new one, and it is set back to null when a download finishes or fails.
	 */
	private Notification mNotification;
	private PendingIntent mPendingIntent;
	private OnLoadingListener mLoadingListener;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	private int mIconId;

	public VersionUpdateManager(Activity activity) {
		mContext = activity;
		init();
	}

	/**
	 * Sets defaults that the chained setters can replace later. If the package has no launch
	 * intent, mPendingIntent stays null and the notification gets no content intent.
	 */
	protected void init() {
		mLoadingListener = new DefaultLoadingListener(getContext());
		mIconId = ResourceUtil.getDrawableId(getContext(), "apkupdate_default_icon");
		PackageManager pm = getContext().getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(getContext().getPackageName());
		if (launchIntent != null) {
			mPendingIntent = PendingIntent.getActivity(getContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	public VersionUpdateManager setOnLoadingListener(OnLoadingListener listener) {
		mLoadingListener = listener;
		return this;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * The indicator is shown through the main-thread handler. Each outcome dismisses it before
	 * delegating to the matching method of this object, and a null listener turns both steps off.
	 */
	public void check() {
		if (null != mLoadingListener) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mLoadingListener.showLoading();
				}
			});
		}
		VersionCheck.getInstance(mContext).check(new VersionCheck.CheckObserver() {
			@Override
			public void noVersion() {
				if (null != mLoadingListener) {
					mLoadingListener.dismissLoading();
				}
				VersionUpdateManager.this.noVersion();
			}

			@Override
			public void newVersion(Version version) {
				if (null != mLoadingListener) {
					mLoadingListener.dismissLoading();
				}
				VersionUpdateManager.this.newVersion(version);
			}

			@Override
			public void error(UpdateException e) {
				if (null != mLoadingListener) {
					mLoadingListener.dismissLoading();
				}
				VersionUpdateManager.this.error(e);
			}

		});
	}

	@Override
	public void newVersion(final Version version) {
		final String url;
		final String md5;
		final FileCache.FileType type;
		// A patch is used only when the version is flagged as one and has a patch URL; otherwise
		// the full APK's URL and checksum apply. For example, patch=true with an empty patchurl
		// still downloads the full APK.
		boolean patch = version.isPatch() && !TextUtils.isEmpty(version.getPatchurl());
		url = patch ? version.getPatchurl() : version.getUrl();
		md5 = patch ? version.getPatchmd5() : version.getMd5();
		type = patch ? FileCache.FileType.PATCH : FileCache.FileType.APK;

		Log.i(TAG, "new version url = " + url + ", md5 = " + md5);

		final UpdateDialog dialog = new UpdateDialog(mContext);
		dialog.setOnUpdateListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadTask task = new DownloadTask(mContext.getApplicationContext(), new DownloadTask.DownloadObserver() {
					@Override
					public void process(long total, long current, int percent) {
						onDownloadProcess(version, total, current, percent);
					}

					@Override
					public void prepare() {
						onDownLoadPrepare();
					}

					@Override
					public void finish(String fileName) {
						// Clearing the notification lets a later download build a fresh one
						// instead of updating this one.
						mNotification = null;
						onDownloadFinish(version, fileName, type);
					}

					@Override
					public void error(UpdateException exception) {
						mNotification = null;
						VersionUpdateManager.this.error(exception);
					}
				}, type);
				task.execute(url, md5);
				dialog.dismiss();
			}
		});
		dialog.setOnIgnoreListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setData(version);
		dialog.show();
	}

	@Override
	public void noVersion() {
		Toast toast = Toast.makeText(getContext(), ResourceUtil.getStringId(getContext(), "apkupdate_no_version"), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void onDownLoadPrepare() {

	}

	@SuppressWarnings("deprecation")
	public void onDownloadProcess(Version version, long total, long current, int percent) {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		String sPercent = "";
		if (percent == 100) {
			sPercent = getContext().getString(ResourceUtil.getStringId(mContext, "apkupdate_complete"));
		} else {
			sPercent = percent + "%";
		}
		if (null == mNotification) {
			Notification.Builder builder = new Notification.Builder(mContext);
			builder.setContentTitle(mContext.getString(ResourceUtil.getStringId(mContext, "apkupdate_version"), version.getVersionName()));
			builder.setContentText(mContext.getString(ResourceUtil.getStringId(mContext, "apkupdate_download"), sPercent));
			// This is apkupdate_default_icon unless setNotificationIconId was called.
			builder.setSmallIcon(getNotificationIconId());
			builder.setDefaults(0);
			builder.setContentIntent(getPendingIntent());
			builder.setAutoCancel(true);
			mNotification = builder.build();
		} else {
			mNotification.setLatestEventInfo(getContext(), mContext.getString(ResourceUtil.getStringId(mContext, "apkupdate_version"), version.getVersionName()), mContext.getString(ResourceUtil.getStringId(mContext, "apkupdate_download"), sPercent), getPendingIntent());
		}
		// The id comes from the package name's hash, so every update replaces the same status-bar
		// entry instead of adding another.
		nm.notify(Math.abs(mContext.getPackageName().hashCode()), mNotification);
	}

	/**
	 * A patch file is first merged into a full APK by patch(). An empty resulting path skips
	 * installation, and an UpdateException from patching shows the error toast.
	 */
	public void onDownloadFinish(Version version, String fileName, FileCache.FileType type) {
		String path = fileName;
		try {
			if (type == FileCache.FileType.PATCH) {
				path = patch(version, fileName);
			}
			if (!TextUtils.isEmpty(path)) {
				installApk(path);
			}
		} catch (UpdateException e) {
			e.printStackTrace();
			error(e);
		}
	}

	public VersionUpdateManager setNotificationIconId(int iconId) {
		this.mIconId = iconId;
		return this;
	}

	protected int getNotificationIconId() {
		return mIconId;
	}

	public VersionUpdateManager setPendingIntent(PendingIntent pi) {
		this.mPendingIntent = pi;
		return this;
	}

	protected PendingIntent getPendingIntent() {
		return mPendingIntent;
	}

	/**
	 * Returns the path PatchUpdateManager produces for the target package and version code. An
	 * IllegalArgumentException is rewrapped as an UpdateException with ERROR_ARGUMENT, so callers
	 * handle a single exception type.
	 */
	public String patch(Version version, String patchfileName) throws UpdateException {
		String targetName = "";
		try {
			targetName = PatchUpdateManager.getInstance(mContext).patchUpdate(version.getPackageName(), version.getVersionCode(), patchfileName);
		} catch (UpdateException e) {
			e.printStackTrace();
			throw e;
		} catch (IllegalArgumentException e) {
			throw new UpdateException(UpdateException.ERROR_ARGUMENT, e.getMessage());
		}
		return targetName;

	}

	public void installApk(String apkFileName) {
		Utils.installApk(getContext(), apkFileName);
	}

	/**
	 * Shows the same generic toast for every error without inspecting the exception; overriding
	 * this method is how to report details.
	 */
	@Override
	public void error(UpdateException exception) {
		Toast toast = Toast.makeText(getContext(), ResourceUtil.getStringId(getContext(), "apkupdate_error"), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Default indicator, a progress dialog the user cannot cancel. The isShowing checks make
	 * repeated show or dismiss calls harmless.
	 */
	public class DefaultLoadingListener implements OnLoadingListener {

		private ProgressDialog mDialog;

		public DefaultLoadingListener(Context context) {
			mDialog = new ProgressDialog(context);
			mDialog.setCancelable(false);
			mDialog.setMessage(context.getString(ResourceUtil.getStringId(context, "apkupdate_loading")));
		}

		@Override
		public void showLoading() {
			if (!mDialog.isShowing()) {
				mDialog.show();
			}
		}

		@Override
		public void dismissLoading() {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}

	}

	/**
	 * Callback pair around the version check: showLoading before the request, dismissLoading on
	 * each outcome.
	 */
	public interface OnLoadingListener {
		void showLoading();

		void dismissLoading();
	}
}
