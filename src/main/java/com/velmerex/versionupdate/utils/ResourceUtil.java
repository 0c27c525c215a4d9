package com.velmerex.versionupdate.utils;

import android.content.Context;

/**
 * Looks resources up by name in the context's package, so that the host app can supply them.
 * Each method returns 0 when the name is absent.
 */
public class ResourceUtil {

	private ResourceUtil() {}

	public static int getStringId(Context context, String name) {
		return getId(context, name, "string");
	}

	public static int getStyleId(Context context, String name) {
		return getId(context, name, "style");
	}

	public static int getDrawableId(Context context, String name) {
		return getId(context, name, "drawable");
	}

	private static int getId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
