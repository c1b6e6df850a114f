/*
 * Shadows Toast.makeText so that a null text throws for apps targeting R (30) and up, and
 * otherwise reaches the stock shadow as empty text.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host fix: Android's Toast.makeText takes a null text (box_set shows its null result), where
 * Robolectric's shadow throws; this one shows it as empty text, as a device does for an app that
 * targets SDK 29 or lower. From target 30 a device refuses to show such a toast, and so does this.
 */
@Implements(Toast.class)
public class ShadowDeviceToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		if (text == null && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
			throw new IllegalStateException("You must either set a text or a view");
		}
		// Delegates to ShadowToast's own makeText, so everything except the null text is handled
		// exactly as the stock shadow handles it.
		return ShadowToast.makeText(context, text == null ? "" : text, duration);
	}
}
