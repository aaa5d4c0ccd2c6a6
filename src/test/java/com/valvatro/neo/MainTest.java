/*
 * Tests Main as the target of shares and as the launcher entry. A shared file is renamed to its
 * path plus ".lck", with each of its first 1024 bytes raised by one. It also gets a database row,
 * a thumbnail if it is a picture, and one toast. A missing file gets the error toast. On first
 * start, rows from the old database are copied over once.
 */
package com.valvatro.neo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.valvatro.neo.database.DBNewFileSaveHelper;
import com.valvatro.neo.database.DBOldFileSaveHelper;
import com.valvatro.neo.database.FileMetaDataVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private TestMedia media;

	@Before
	public void setUp() {
		media = TestMedia.register();
	}

	private ArrayList<FileMetaDataVO> lockedFiles() {
		// A new helper on each call, so each read sees what Main has written since.
		return new DBNewFileSaveHelper(RuntimeEnvironment.getApplication()).getAllFiles();
	}

	@Test
	public void sharedPictureIsLockedWithItsThumbnail() throws Exception {
		File picture = TestMedia.picture("pic.png");
		byte[] before = Files.readAllBytes(picture.toPath());
		// Over 1024 bytes, so the loop below meets both changed and untouched bytes.
		assertTrue(before.length > 1024);

		TestMedia.share(media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture));

		assertFalse(picture.exists());
		byte[] after = Files.readAllBytes(new File(picture.getPath() + ".lck").toPath());
		assertEquals(before.length, after.length);
		for (int i = 0; i < before.length; i++) {
			// Byte arithmetic wraps: at index 5 a 10 must read 11 and a 127 must read -128, while
			// from index 1024 on the bytes must be equal.
			assertEquals(i < 1024 ? (byte) (before[i] + 1) : before[i], after[i]);
		}
		ArrayList<FileMetaDataVO> rows = lockedFiles();
		assertEquals(1, rows.size());
		assertEquals(picture.getPath(), rows.get(0).getFilePath());
		assertEquals("IS_IMAGE", rows.get(0).getIsImage());
		assertNotNull(Utils.getImageCache(rows.get(0).getThumbImagePath()));
		assertEquals("File encrypted successfully.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileThatCannotBeLockedShowsTheError() {
		// The folder does not exist, so locking fails.
		File missing = new File(Utils.ILOCK_NEO_DIR, "no/such/folder/pic.jpg");
		TestMedia.share(media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, missing));
		assertEquals("An error occured while encrypting this file.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void severalSharedFilesAreLockedAtOnce() throws Exception {
		File picture = TestMedia.picture("pic.jpg");
		File video = new File(picture.getParent(), "clip.mp4");
		Files.write(video.toPath(), new byte[] { 1, 2, 3 });
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture));
		uris.add(media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video));

		Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).setup();

		assertTrue(new File(picture.getPath() + ".lck").exists());
		// All three bytes lie within the first 1024, so 1, 2, 3 become 2, 3, 4.
		assertArrayEquals(new byte[] { 2, 3, 4 }, Files.readAllBytes(new File(video.getPath() + ".lck").toPath()));
		ArrayList<FileMetaDataVO> rows = lockedFiles();
		assertEquals(2, rows.size());
		assertEquals("IS_NOT_IMAGE", rows.get(1).getIsImage());
		assertNull(rows.get(1).getThumbImagePath());
		// Both files together bring a single toast.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void firstStartMigratesTheOldRowsOnce() throws Exception {
		DBOldFileSaveHelper old = new DBOldFileSaveHelper(RuntimeEnvironment.getApplication()).open();
		assertEquals(0, old.getAllFiles().size());
		// Two rows in the old database, one under /sdcard and one under /mnt/sdcard.
		for (String path : new String[] { "/sdcard/a.jpg", "/mnt/sdcard/b.mp4" }) {
			FileMetaDataVO row = new FileMetaDataVO();
			row.setFilePath(path);
			row.setIsImage("IS_IMAGE");
			old.addFileMetaDataVO(row);
		}
		old.close();

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent started = TestMedia.nextStarted(main);

		assertEquals(2, lockedFiles().size());
		// The /mnt prefix is dropped on the way: /mnt/sdcard/b.mp4 becomes /sdcard/b.mp4.
		assertEquals("/sdcard/b.mp4", lockedFiles().get(1).getFilePath());
		SharedPreferences prefs = main.getSharedPreferences(Main.PREFS_NAME, 0);
		// The flag is stored, and the later start below still finds two rows, not four.
		assertTrue(prefs.getBoolean("ismigrated", false));
		assertEquals("Records migrated successfully.", ShadowToast.getTextOfLatestToast());
		// Main starts Welcome by its action string.
		assertEquals("com.valvatro.neo.Welcome", started.getAction());

		// a later start, without the phone-state permission
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		// nextStarted fails by timing out if Main starts nothing here.
		TestMedia.nextStarted(Robolectric.buildActivity(Main.class).setup().get());
		assertEquals(2, lockedFiles().size());
	}
}
