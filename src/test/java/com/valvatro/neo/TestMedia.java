package com.valvatro.neo;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's MediaStore for the tests (authority "media": _id and _data of its rows), and the files that they lock.
 */
public class TestMedia extends ContentProvider {

	private final Map<Uri, String> rows = new LinkedHashMap<Uri, String>();

	// Registers the MediaStore, and points the app's folder at this test's external storage.
	public static TestMedia register() {
		Utils.ILOCK_NEO_DIR = new File(Environment.getExternalStorageDirectory(), ".ilockneo");
		Utils.ILOCK_NEO_DIR.mkdirs();
		return Robolectric.setupContentProvider(TestMedia.class, "media");
	}

	// A PNG of noise, large enough that more than its first 1024 bytes are there.
	public static File picture(String name) throws Exception {
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(7);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 40; y++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		File file = new File(Environment.getExternalStorageDirectory(), name);
		ImageIO.write(image, "png", file);
		return file;
	}

	public Uri add(Uri collection, File file) {
		Uri uri = ContentUris.withAppendedId(collection, rows.size() + 1);
		rows.put(uri, file.getPath());
		return uri;
	}

	// Locks a file as a share to Main does.
	public static Main share(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri);
		return Robolectric.buildActivity(Main.class, intent).setup().get();
	}

	// Runs the main looper until the work of other threads has come to what the test waits for.
	public static void waitUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}

	// Waits for the intent that an activity starts from other threads' work, and takes it.
	public static Intent nextStarted(final Activity activity) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data" });
		for (Map.Entry<Uri, String> row : rows.entrySet()) {
			if (row.getKey().equals(uri) || row.getKey().toString().startsWith(uri + "/")) {
				cursor.addRow(new Object[] { ContentUris.parseId(row.getKey()), row.getValue() });
			}
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
