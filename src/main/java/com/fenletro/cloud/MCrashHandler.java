/*
 * Keeps one process-wide handler. setCustomCrashHanler records the crash folder and puts itself in
 * front of whatever default handler was set. On a crash it writes a timestamped stack trace, then
 * lets the replaced handler go on.
 */
package com.fenletro.cloud;

import android.content.Context;

import com.fenletro.util.MLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the report of an uncaught exception to the "Crash" folder of FileUtils, which the
 * settings screen clears, then hands the exception on to the handler it replaced.
 */
public class MCrashHandler implements Thread.UncaughtExceptionHandler {
	private static final MCrashHandler INSTANCE = new MCrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private File mCrashDir;

	public static MCrashHandler getInstance() {
		return INSTANCE;
	}

	public void setCustomCrashHanler(Context context) {
		mCrashDir = new File(FileUtils.getInstance(context).getPath(), "Crash");
		// The check stops a second call from recording this handler as its own predecessor, which
		// would make uncaughtException call itself forever.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// mCrashDir is set only by setCustomCrashHanler, so that must run before a crash arrives.
		// The folder is made here because the settings screen may have deleted it.
		mCrashDir.mkdirs();
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(new File(mCrashDir,
					"crash-" + System.currentTimeMillis() + ".log")));
			ex.printStackTrace(writer);
			writer.close();
		} catch (IOException e) {
			MLog.e("crash report not written");
		}
		// When no handler was replaced, the exception goes no further than the log file.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
