/*
 * Tests the picker reached from Welcome's menu, for pictures and for videos. It also tests the
 * image fetcher alone, with a cursor whose second row has no path.
 */
package com.valvatro.neo;

import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.valvatro.neo.database.DBNewFileSaveHelper;
import com.valvatro.neo.database.FileMetaDataVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaGridViewTest {

	// Two files in the MediaStore, the first locked already: its cell shows the logo, and tapping the other locks it.
	private void pickAndLock(int button, Uri collection, String first, String second) throws Exception {
		TestMedia media = TestMedia.register();
		// Both files are the generated PNG, even under .mp4 names. Only the first is shared to
		// Main and so locked; the second is only listed.
		File locked = TestMedia.picture(first);
		File other = TestMedia.picture(second);
		TestMedia.share(media.add(collection, locked));
		media.add(collection, other);

		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		((EditText) welcome.findViewById(R.id.password)).setText("secret");
		// The first entry saves "secret" and shows the menu, so the button's intent to
		// MediaGridView, with its VIDEOS extra, can be taken.
		welcome.findViewById(R.id.enter).performClick();
		welcome.findViewById(button).performClick();
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		ActivityController<MediaGridView> controller = Robolectric.buildActivity(MediaGridView.class, intent).setup();
		final GridView grid = (GridView) controller.get().findViewById(R.id.grid);

		// getView clears each cell with setImageBitmap(null), which leaves a BitmapDrawable with
		// no bitmap, so the cast holds and this waits for the fetched one.
		TestMedia.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable()).getBitmap() != null;
			}
		});
		BitmapDrawable cell = (BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable();
		// The locked file's cell shows the app logo, compared by pixels.
		assertTrue(cell.getBitmap().sameAs(BitmapFactory.decodeResource(grid.getResources(), R.drawable.logo)));

		// A tap on position 1 with its item id, the row's _id. Robolectric only records the
		// started intent, so Main is built from it by hand.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		Robolectric.buildActivity(Main.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
		// Destroying the screen stops the fetcher's thread.
		controller.destroy();

		assertTrue(new File(other.getPath() + ".lck").exists());
		ArrayList<FileMetaDataVO> rows = new DBNewFileSaveHelper(welcome).getAllFiles();
		assertEquals(2, rows.size());
		// Rows come in lock order, so the newly picked file is second.
		assertEquals(other.getPath(), rows.get(1).getFilePath());
	}

	@Test
	public void picturesArePickedToLock() throws Exception {
		pickAndLock(R.id.pictures, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.png", "b.png");
	}

	@Test
	public void videosArePickedToLock() throws Exception {
		pickAndLock(R.id.videos, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "a.mp4", "b.mp4");
	}

	// A row without a file path is dropped, and the position asked for before it is still served.
	@Test
	public void rowWithoutPathDoesNotHoldUpTheOthers() throws Exception {
		TestMedia.register();
		// The same two columns as the MediaStore query, with a null path in the second row.
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { 1, "/sdcard/a.png" });
		cursor.addRow(new Object[] { 2, null });
		final ArrayList<Integer> served = new ArrayList<Integer>();
		MediaStoreImageFetcher fetcher = MediaStoreImageFetcher.getInstance();
		// A main-looper handler, so waitUntil's idle delivers the ids on the test thread.
		fetcher.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				served.add(((ImageBitmapVO) msg.getData().getSerializable("DATA")).getId());
			}
		});
		// Both positions are queued before init gives the fetcher its cursor.
		fetcher.addId(0);
		fetcher.addId(1);
		fetcher.init(cursor, RuntimeEnvironment.getApplication());
		// Only position 0 is waited for; the row with no path must not hold it up.
		TestMedia.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return served.contains(0);
			}
		});
		fetcher.stopThread(false);
	}
}
