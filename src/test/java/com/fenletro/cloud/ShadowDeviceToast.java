package com.fenletro.cloud;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host fix: Android's Toast.makeText takes a null text (box_set shows its null result), where
 * Robolectric's shadow throws; this one shows it as empty text, as a device does.
 */
@Implements(Toast.class)
public class ShadowDeviceToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		return ShadowToast.makeText(context, text == null ? "" : text, duration);
	}
}
