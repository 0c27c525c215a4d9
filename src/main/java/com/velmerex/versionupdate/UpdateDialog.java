/*
 * Builds an app-update prompt entirely in code: a white vertical panel with a banner image on top,
 * then a row with the app icon, name, version and size text and a download button, then a bottom
 * area with a fixed detail label, a divider line, an ignore link and the description text. The
 * constructor builds every view through init and sets it as the dialog content, so all view fields
 * are assigned before setData or either listener setter can run. setData fills the texts from a
 * Version and queues the icon load on the main looper. Clicks on the download button and the
 * ignore link go to whatever listeners the caller installs.
 */
package com.velmerex.versionupdate;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmerex.versionupdate.data.Version;
import com.velmerex.versionupdate.download.ImageLoader;
import com.velmerex.versionupdate.utils.ResourceUtil;
import com.velmerex.versionupdate.utils.Utils;

public class UpdateDialog extends Dialog {

	/**
	 * Colors are hex strings passed to Color.parseColor when each view is styled: title for the
	 * app name, info for version and size, detail for the detail label and the description, ignore
	 * for the ignore link.
	 */
	public static final String TEXT_COLOR_TITLE = "#0b0b0b";

	public static final String TEXT_COLOR_INFO = "#646464";

    public static final String TEXT_COLOR_IGNORE = "#6093ba";
    
    public static final String TEXT_COLOR_DETAIL = "#7b7b7b";

    private TextView mAppName;
    
    private TextView mSize;
    
    private TextView mInfo;
    
    private TextView mVersion;
    
    private TextView mIgnore;
    
    private ImageView mUpdate;
    
    private ImageView mIcon;

    /**
     * Bound to the main looper, so the icon load posted from setData runs on the UI thread
     * whichever thread calls setData.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    
	public UpdateDialog(Context context) {
		// The dialog style and every drawable and string below are looked up by resource name
		// through ResourceUtil.
		super(context, ResourceUtil.getStyleId(context, "apkupdate_dialog_fullscreen"));
		setContentView(init());
	}
	
	/**
	 * setBackground needs API 16; the SDK check further down picks setBackgroundDrawable on older
	 * devices.
	 */
	@SuppressLint("NewApi")
    private View init() {
	    LinearLayout mPanelView = new LinearLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mPanelView.setLayoutParams(layoutParams);
        mPanelView.setOrientation(LinearLayout.VERTICAL);
        mPanelView.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
        
        ImageView banner = new ImageView(getContext());
        ViewGroup.LayoutParams bannerParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        banner.setLayoutParams(bannerParams);
        banner.setBackgroundColor(getContext().getResources().getColor(android.R.color.black));
        banner.setImageResource(ResourceUtil.getDrawableId(getContext(), "apkupdate_banner_coolui"));
        mPanelView.addView(banner);
        
        LinearLayout mContentView = new LinearLayout(getContext());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mContentView.setLayoutParams(llp);
        mContentView.setOrientation(LinearLayout.VERTICAL);
        mPanelView.addView(mContentView);
        
        RelativeLayout mTop = new RelativeLayout(getContext());
        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.leftMargin = Utils.dip2px(getContext(), 12);
        mTop.setLayoutParams(llp);
        mContentView.addView(mTop);
        
        mIcon = new ImageView(getContext());
        // Small literal ids only need to be unique inside their RelativeLayout so that sibling
        // rules can refer to them: 1 and 2 in the top row, 3 and 4 in the bottom area.
        mIcon.setId(1);
        RelativeLayout.LayoutParams rps = new RelativeLayout.LayoutParams(Utils.dip2px(getContext(), 60), Utils.dip2px(getContext(), 60));
        rps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rps.topMargin = Utils.dip2px(getContext(), 6);
        rps.rightMargin = Utils.dip2px(getContext(), 4);
        mIcon.setLayoutParams(rps);
        mIcon.setImageResource(ResourceUtil.getDrawableId(getContext(), "apkupdate_default_icon"));
        mTop.addView(mIcon);

        mUpdate = new ImageView(getContext());
        mUpdate.setId(2);
        rps = new RelativeLayout.LayoutParams(Utils.dip2px(getContext(), 40), Utils.dip2px(getContext(), 40));
        rps.topMargin = Utils.dip2px(getContext(), 12);
        rps.rightMargin = Utils.dip2px(getContext(), 26);
        rps.leftMargin = Utils.dip2px(getContext(), 2);
        rps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mUpdate.setLayoutParams(rps);
        // pressed state shows the "press" image, all other states the normal one
        StateListDrawable updateBackground = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states all match, so a button that is
        // both focused and pressed shows the normal image because this focused entry comes first;
        // the empty state set must stay last as the catch-all.
        updateBackground.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled}, getContext().getResources().getDrawable(ResourceUtil.getDrawableId(getContext(), "apkupdate_download_nrl")));
        updateBackground.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, getContext().getResources().getDrawable(ResourceUtil.getDrawableId(getContext(), "apkupdate_download_press")));
        updateBackground.addState(new int[]{}, getContext().getResources().getDrawable(ResourceUtil.getDrawableId(getContext(), "apkupdate_download_nrl")));
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mUpdate.setBackgroundDrawable(updateBackground);
        } else {
            mUpdate.setBackground(updateBackground);
        }
        mUpdate.setClickable(true);
        mTop.addView(mUpdate);
        
        LinearLayout mInfoContent = new LinearLayout(getContext());
        rps = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mInfoContent.setLayoutParams(rps);
        // These rules are added after setLayoutParams, but they change the same params object, so
        // the text column still ends up between the icon and the download button; both ids must
        // already be set.
        rps.addRule(RelativeLayout.LEFT_OF, mUpdate.getId());
        rps.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());
        mInfoContent.setOrientation(LinearLayout.VERTICAL);
        mTop.addView(mInfoContent);

        mAppName = new TextView(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Utils.dip2px(getContext(), 6);
        mAppName.setLayoutParams(lp);
        mAppName.setTextColor(Color.parseColor(TEXT_COLOR_TITLE));
        mAppName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        mInfoContent.addView(mAppName);

        mVersion = new TextView(getContext());
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Margins and text sizes are in dip: margins go through Utils.dip2px, and text sizes use
        // COMPLEX_UNIT_DIP rather than sp.
        lp.topMargin = Utils.dip2px(getContext(), 1);
        mVersion.setLayoutParams(lp);
        mVersion.setTextColor(Color.parseColor(TEXT_COLOR_INFO));
        mVersion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        mVersion.setSingleLine(true);
        mInfoContent.addView(mVersion);
        
        mSize = new TextView(getContext());
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = Utils.dip2px(getContext(), 1);
        mSize.setLayoutParams(lp);
        mSize.setTextColor(Color.parseColor(TEXT_COLOR_INFO));
        mSize.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mSize.setSingleLine(true);
        mInfoContent.addView(mSize);
        
        RelativeLayout mBottom = new RelativeLayout(getContext());
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomParams.bottomMargin = Utils.dip2px(getContext(), 6);
        mBottom.setLayoutParams(bottomParams);
        mContentView.addView(mBottom);
        
        TextView mDetail = new TextView(getContext());
        // The divider line and the ignore link are positioned relative to this label, so its id
        // must be set before their rules are built.
        mDetail.setId(3);
        rps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rps.topMargin = Utils.dip2px(getContext(), 6);
        rps.leftMargin = Utils.dip2px(getContext(), 12);
        rps.bottomMargin = Utils.dip2px(getContext(), 6);
        mDetail.setLayoutParams(rps);
        mDetail.setTextColor(Color.parseColor(TEXT_COLOR_DETAIL));
        mDetail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mDetail.setSingleLine(true);
        mDetail.setText(getContext().getString(ResourceUtil.getStringId(getContext(), "apkupdate_detail")));
        mDetail.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(ResourceUtil.getDrawableId(getContext(), "apkupdate_arrows_below")), null, null, null);
        mBottom.addView(mDetail);
        
        ImageView line = new ImageView(getContext());
        // A 1 dip high line that fills the width to the right of the detail label.
        rps = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dip2px(getContext(), 1));
        rps.topMargin = Utils.dip2px(getContext(), 15);
        rps.leftMargin = Utils.dip2px(getContext(), 8);
        rps.addRule(RelativeLayout.RIGHT_OF, mDetail.getId());
        line.setLayoutParams(rps);
        line.setBackgroundResource(ResourceUtil.getDrawableId(getContext(), "apkupdate_line_one"));
        mBottom.addView(line);

        mIgnore = new TextView(getContext());
        mIgnore.setId(4);
        rps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rps.topMargin = Utils.dip2px(getContext(), 2);
        rps.leftMargin = Utils.dip2px(getContext(), 6);
        rps.rightMargin = Utils.dip2px(getContext(), 34);
        rps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The ignore link sits at the right edge below the detail label; the description below is
        // placed left of it, so long description text wraps in the space the link leaves.
        rps.addRule(RelativeLayout.BELOW, mDetail.getId());
        mIgnore.setLayoutParams(rps);
        mIgnore.setText(getContext().getString(ResourceUtil.getStringId(getContext(), "apkupdate_ignore")));
        mIgnore.setTextColor(Color.parseColor(TEXT_COLOR_IGNORE));
        mIgnore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mIgnore.setSingleLine(true);
        mBottom.addView(mIgnore);

        mInfo = new TextView(getContext());
        rps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rps.topMargin = Utils.dip2px(getContext(), 2);
        rps.leftMargin = Utils.dip2px(getContext(), 12);
        // ALIGN_PARENT_LEFT together with LEFT_OF bounds the description's width between the
        // parent's left edge and the ignore link.
        rps.addRule(RelativeLayout.LEFT_OF, mIgnore.getId());
        rps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rps.addRule(RelativeLayout.BELOW, mDetail.getId());
        mInfo.setLayoutParams(rps);
        mInfo.setTextColor(Color.parseColor(TEXT_COLOR_DETAIL));
        mInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mBottom.addView(mInfo);
        
        return mPanelView;
	}
	
	/**
	 * Expects a non-null version and must be called after construction. The shown size is the
	 * patch size only when the version is a patch and has a non-empty patch url; for example, a
	 * patch flag with an empty patch url still shows the full package size, formatted by
	 * Utils.formatBytes.
	 */
	public void setData(final Version version) {
        mAppName.setText(version.getName());
        mVersion.setText(getContext().getString(ResourceUtil.getStringId(getContext(), "apkupdate_version"), version.getVersionName()));
        long size = version.getSize();
        if (version.isPatch() && !TextUtils.isEmpty(version.getPatchurl())) {
            size = version.getPatchsize();
        }
        Log.i(VersionUpdateManager.TAG, "set dialog size = "+size+", patch = "+version.isPatch()+", patchurl = "+version.getPatchurl());
        mSize.setText(getContext().getString(ResourceUtil.getStringId(getContext(), "apkupdate_size"), Utils.formatBytes(size)));
        mInfo.setText(version.getVerionDescribe());
        // Posting defers the icon load until after the current main-thread message, so it runs on
        // the UI thread even if setData is called from elsewhere.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageLoader.getInstance(getContext()).load(mIcon, version.getIcon());
            }
        });
	}
	
	/**
	 * Replaces any listener set earlier on the ignore link; the caller decides what ignoring does,
	 * as the dialog does not dismiss itself.
	 */
	public void setOnIgnoreListener(View.OnClickListener listener) {
	    mIgnore.setOnClickListener(listener);
	}

    /**
     * Replaces any listener set earlier on the download button; the dialog itself starts no
     * download.
     */
    public void setOnUpdateListener(View.OnClickListener listener) {
        mUpdate.setOnClickListener(listener);
    }
}
