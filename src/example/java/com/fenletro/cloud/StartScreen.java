package com.fenletro.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runners.model.InitializationError;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.CloudServer;

/**
 * Start: opens a screen of the app, with Robolectric as its host and the stand-in cloud server
 * as its service. It does the host's part only: starts the stand-in, points the agent's server
 * setting at it, signs in through the agent when a user is given, starts the screen by Intent and
 * runs the main looper; then it prints the texts the screen shows and writes a PNG of it.
 *
 * mvn -q test -Dtest=StartScreen -Dscreen=McldActivityBoxInfo -Dextras=SerialNumber=1jfiegbqb0001
 * [-Duser=admin -Dpassword=admin]
 */
@RunWith(StartScreen.Host.class)
public class StartScreen {
	/**
	 * Robolectric, drawing with its native graphics where its native runtime for this machine is
	 * on the class path, so that the PNG shows the whole screen; else with its plain graphics.
	 */
	public static class Host extends RobolectricTestRunner {
		public Host(Class<?> testClass) throws InitializationError {
			super(nativeGraphicsWhereItRuns(testClass));
		}

		private static Class<?> nativeGraphicsWhereItRuns(Class<?> testClass) {
			boolean mac = System.getProperty("os.name").toLowerCase().startsWith("mac");
			String lib = "native/" + (mac ? "mac/" : "linux/")
					+ System.getProperty("os.arch").replace("amd64", "x86_64")
					+ "/librobolectric-nativeruntime." + (mac ? "dylib" : "so");
			if (Host.class.getClassLoader().getResource(lib) != null) {
				System.setProperty("robolectric.graphicsMode", "NATIVE");
			}
			return testClass;
		}
	}

	@Test
	public void open() throws Exception {
		CloudServer server = CloudServer.start();
		McldApp app = (McldApp) RuntimeEnvironment.getApplication();
		SharedPrefsUtils.setParam(app, "server", server.address());
		if (System.getProperty("user") != null) {
			final Object[] reply = new Object[1];
			mcld_ctx_sign_in ctx = new mcld_ctx_sign_in();
			ctx.user = System.getProperty("user");
			ctx.passwd = System.getProperty("password");
			ctx.srv = server.address();
			ctx.handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					reply[0] = msg.obj;
				}
			};
			app.mAgent.sign_in(ctx);
			runLooper(20000, reply);
			System.out.println("sign in " + ctx.user + ": "
					+ (reply[0] == null ? "no reply" : ((mcld_ret_sign_in) reply[0]).result == null ? "ok"
							: ((mcld_ret_sign_in) reply[0]).result));
		}
		String screen = System.getProperty("screen", "McldActivityOption");
		Intent intent = new Intent(app, Class.forName("com.fenletro.cloud." + screen));
		for (String extra : System.getProperty("extras", "").split(",")) {
			if (extra.contains("=")) {
				intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
			}
		}
		Activity activity = Robolectric.buildActivity(Class.forName("com.fenletro.cloud." + screen)
				.asSubclass(Activity.class), intent).setup().get();
		runLooper(Long.getLong("wait", 3000), new Object[1]);

		View root = activity.getWindow().getDecorView();
		System.out.println(screen + " shows:");
		printTexts(root);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File png = new File("target", screen + ".png");
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + png.getAbsolutePath());
		server.stop();
	}

	/** Runs the main looper a frame at a time for up to millis, or until done[0] is set. */
	private static void runLooper(long millis, Object[] done) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (done[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(5);
		}
	}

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
