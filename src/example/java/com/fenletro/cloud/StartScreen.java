/*
 * Runs as one JUnit test that is driven wholly by system properties: -Dscreen picks the activity
 * class in this package, -Dextras gives its String extras, -Duser and -Dpassword an optional
 * sign-in, and -Dwait how long to idle before the screen is read. Host fixes the graphics mode
 * before Robolectric starts. open then signs in, builds and sets up the activity, idles, and walks
 * the decor view with printTexts before drawing it into target/<screen>.png. The sign-in returns
 * before the activity is built, so the screen starts signed in.
 */
package com.fenletro.cloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runners.model.InitializationError;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Start: opens a screen of the app, with Robolectric as its host and the stand-in cloud server
 * as its service. It does the host's part only: starts the stand-in and points the agent's server
 * setting at it (StandInTest), signs in through the agent when a user is given, starts the screen
 * by Intent and runs the main looper; then it prints the texts the screen shows and writes a PNG.
 *
 * mvn -q test -Dtest=StartScreen -Dscreen=McldActivityBoxInfo -Dextras=SerialNumber=1jfiegbqb0001
 * [-Duser=admin -Dpassword=admin]
 */
@RunWith(StartScreen.Host.class)
public class StartScreen extends StandInTest {
	/**
	 * Robolectric, drawing with its native graphics where its native runtime for this machine is
	 * on the class path, so that the PNG shows the whole screen; else with its plain graphics.
	 */
	public static class Host extends RobolectricTestRunner {
		public Host(Class<?> testClass) throws InitializationError {
			// The property has to be set before RobolectricTestRunner's constructor runs, and a
			// static call inside the super() argument is the only code that can run that early.
			super(nativeGraphicsWhereItRuns(testClass));
		}

		private static Class<?> nativeGraphicsWhereItRuns(Class<?> testClass) {
			boolean mac = System.getProperty("os.name").toLowerCase().startsWith("mac");
			// On Linux with os.arch amd64 this gives
			// native/linux/x86_64/librobolectric-nativeruntime.so; on a Mac it gives
			// native/mac/<arch>/librobolectric-nativeruntime.dylib.
			String lib = "native/" + (mac ? "mac/" : "linux/")
					+ System.getProperty("os.arch").replace("amd64", "x86_64")
					+ "/librobolectric-nativeruntime." + (mac ? "dylib" : "so");
			// When the library is not on the class path the property stays unset, and Robolectric
			// keeps its default graphics.
			if (Host.class.getClassLoader().getResource(lib) != null) {
				System.setProperty("robolectric.graphicsMode", "NATIVE");
			}
			return testClass;
		}
	}

	@Test
	public void open() throws Exception {
		if (System.getProperty("user") != null) {
			// The password may be null when only -Duser is given; a null result means the sign-in
			// worked, and anything else is the agent's error code.
			String result = signIn(System.getProperty("user"), System.getProperty("password")).result;
			System.out.println("sign in " + System.getProperty("user") + ": " + (result == null ? "ok" : result));
		}
		String screen = System.getProperty("screen", "McldActivityOption");
		Intent intent = new Intent(app, Class.forName("com.fenletro.cloud." + screen));
		// Each item is split at its first '=', so "a=b=c" gives key a and value "b=c". Items
		// without '=' are skipped, including the single empty item when -Dextras is absent.
		for (String extra : System.getProperty("extras", "").split(",")) {
			if (extra.contains("=")) {
				intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
			}
		}
		// setup() takes the activity through create, start and resume. asSubclass throws
		// ClassCastException when the named class is not an Activity.
		Activity activity = Robolectric.buildActivity(Class.forName("com.fenletro.cloud." + screen)
				.asSubclass(Activity.class), intent).setup().get();
		// The deadline is fixed before idling, so the screen gets -Dwait milliseconds from here,
		// 3000 by default, for its replies to arrive.
		long end = System.currentTimeMillis() + Long.getLong("wait", 3000);
		idleUntil(() -> System.currentTimeMillis() > end);

		View root = activity.getWindow().getDecorView();
		System.out.println(screen + " shows:");
		printTexts(root);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		// The bitmap takes the decor view's laid-out size, so the PNG covers the whole window,
		// title bar included.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory; FileOutputStream throws when the target
		// folder does not exist.
		File png = new File("target", screen + ".png");
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + png.getAbsolutePath());
	}

	/**
	 * Depth-first in child order. A view that is INVISIBLE or GONE hides its whole subtree.
	 * Buttons and edit fields are TextViews, so their texts print too, and empty texts are
	 * skipped.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
