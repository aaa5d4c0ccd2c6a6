package com.valvatro.neo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {

	// the app's folder on external storage; DBNewFileSaveHelper sets it
	public static File ILOCK_NEO_DIR;

	// Writes a thumbnail under ILOCK_NEO_DIR and returns its path, null if it can't be written.
	public static String storeImageCache(Bitmap bitmap) {
		try {
			File file = File.createTempFile("thumb", ".png", ILOCK_NEO_DIR);
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap getImageCache(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	public static void deleteCacheFile(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}
}
