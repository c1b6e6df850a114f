/*
 * Turns resource names into ids of the given type with Resources.getIdentifier, in the package of
 * the given context, so layouts and strings can be named as text.
 */
package com.fenletro.util;

import android.content.Context;

/**
 * Looks resources up by name in the application's package.
 */
public class MResource {
	public static int getLayoutIdByName(Context context, String name) {
		return getIdByName(context, name, "layout");
	}

	public static int getViewIdByName(Context context, String name) {
		return getIdByName(context, name, "id");
	}

	public static int getStringIdByName(Context context, String name) {
		return getIdByName(context, name, "string");
	}

	public static int getDrawableIdByName(Context context, String name) {
		return getIdByName(context, name, "drawable");
	}

	public static int getArrayIdByName(Context context, String name) {
		return getIdByName(context, name, "array");
	}

	public static int getRawIdByName(Context context, String name) {
		return getIdByName(context, name, "raw");
	}

	public static String getStringValueByName(Context context, String name) {
		// A missing name gives id 0, and getString(0) then throws Resources.NotFoundException; use
		// the overload with a default when a name may be absent.
		return context.getString(getStringIdByName(context, name));
	}

	/**
	 * Returns defaultValue when the string resource is absent.
	 */
	public static String getStringValueByName(Context context, String name, String defaultValue) {
		int id = getStringIdByName(context, name);
		return id == 0 ? defaultValue : context.getString(id);
	}

	private static int getIdByName(Context context, String name, String type) {
		// getIdentifier returns 0 rather than throwing when no such resource exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
