/*
 * Resolves one base folder for the app and deletes or writes files beneath it. Every path is
 * relative to mPath, which is fixed when the instance is made.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the app under one base folder: external storage when it is mounted, else the cache
 * folder, as McldCallGetPic keeps its pictures.
 */
public class FileUtils {
	private final String mPath;

	private FileUtils(String path) {
		mPath = path;
	}

	public static FileUtils getInstance(Context context) {
		// The storage state is checked on every call, so two instances can differ when storage is
		// mounted or removed between calls.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return new FileUtils(Environment.getExternalStorageDirectory().getPath());
		}
		return new FileUtils(context.getCacheDir().getPath());
	}

	/**
	 * The context is not used; the given path becomes the base as it is.
	 */
	public static FileUtils getInstance(Context context, String path) {
		return new FileUtils(path);
	}

	public String getPath() {
		return mPath;
	}

	/**
	 * Deletes the file or folder name under the base folder, with all it holds.
	 */
	public void deleteFile(String name) {
		delete(new File(mPath, name));
	}

	private void delete(File file) {
		// listFiles is null for a plain file or a missing path, which ends the recursion. Folders
		// are emptied first, because File.delete cannot remove a folder that still holds files.
		// Failures are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Saves bitmap as dir/name.jpg under the base folder.
	 */
	public void saveBitmap(String dir, String name, Bitmap bitmap) throws IOException {
		File folder = new File(mPath, dir);
		// The result of mkdirs is not checked; when the folder cannot be made, the
		// FileOutputStream below throws FileNotFoundException.
		folder.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(folder, name + ".jpg"));
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}
}
