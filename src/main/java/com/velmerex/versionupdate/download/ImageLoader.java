package com.velmerex.versionupdate.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.velmerex.versionupdate.UpdateException;

/**
 * Loads an image from a url into an ImageView, through DownloadTask and its file cache. With an
 * empty url or on any error the view keeps the image it has.
 */
public class ImageLoader {

	private static ImageLoader mSelf = null;

	private Context mContext;

	private ImageLoader(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (mSelf == null) {
			mSelf = new ImageLoader(context);
		}
		return mSelf;
	}

	public void load(final ImageView view, String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		new DownloadTask(mContext, new DownloadTask.DownloadObserver() {
			@Override
			public void prepare() {
			}

			@Override
			public void process(long total, long downloaded, int percent) {
			}

			@Override
			public void finish(String fileName) {
				Bitmap bitmap = BitmapFactory.decodeFile(fileName);
				if (bitmap != null) {
					view.setImageBitmap(bitmap);
				}
			}

			@Override
			public void error(UpdateException ue) {
			}
		}, FileCache.FileType.IMAGE).execute(url);
	}
}
