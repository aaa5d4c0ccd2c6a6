/*
 * Tests GalleryView on files locked through Main itself. lockAndOpen shares a picture and then a
 * three-byte video, so gallery position 0 is the picture and position 1 is the video. The tests
 * cover the items and the shown selection, and the toast when nothing is locked. Launch must show
 * the picture as a decrypted temporary file that is removed on return, and must stream the video
 * by URL. Unlock must put the picture back.
 */
package com.valvatro.neo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;

import com.valvatro.neo.database.DBNewFileSaveHelper;
import com.valvatro.neo.database.FileMetaDataVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryViewTest {

	/**
	 * The same text is expected when the gallery opens empty and when Launch is pressed with
	 * nothing to show.
	 */
	private static final String NO_FILES = "No files found. Please lock some pictures/videos from other icons.";

	private TestMedia media;
	private File picture;
	private byte[] pictureBytes;
	private File video;

	@Before
	public void setUp() {
		// Each test gets a new provider, with ILOCK_NEO_DIR on its own external storage.
		media = TestMedia.register();
	}

	// Locks a picture, then a video, through Main, and opens the gallery.
	private GalleryView lockAndOpen() throws Exception {
		picture = TestMedia.picture("pic.png");
		pictureBytes = Files.readAllBytes(picture.toPath());
		video = new File(picture.getParent(), "clip.mp4");
		// Three bytes are small enough to compare whole after streaming.
		Files.write(video.toPath(), new byte[] { 1, 2, 3 });
		TestMedia.share(media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture));
		TestMedia.share(media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video));
		return Robolectric.buildActivity(GalleryView.class).setup().get();
	}

	private static Bitmap bitmapOf(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/**
	 * The start can come from another thread, so the main looper runs until the started-for-result
	 * intent shows up; that intent is then taken off the queue.
	 */
	private static Intent launch(final GalleryView gallery) throws Exception {
		gallery.findViewById(R.id.Launch).performClick();
		TestMedia.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(gallery).peekNextStartedActivityForResult() != null;
			}
		});
		return shadowOf(gallery).getNextStartedActivityForResult().intent;
	}

	@Test
	public void galleryShowsThumbnailOrTypeIconAndTheSelection() throws Exception {
		GalleryView galleryView = lockAndOpen();
		Gallery gallery = (Gallery) galleryView.findViewById(R.id.Gallery01);
		assertEquals(2, gallery.getAdapter().getCount());

		ImageView pictureItem = (ImageView) gallery.getAdapter().getView(0, null, gallery);
		Bitmap thumbnail = Utils.getImageCache(new DBNewFileSaveHelper(galleryView).getAllFiles().get(0).getThumbImagePath());
		// sameAs compares pixels, not identity, against the thumbnail file named in the first row.
		assertTrue(bitmapOf(pictureItem).sameAs(thumbnail));
		ImageView videoItem = (ImageView) gallery.getAdapter().getView(1, null, gallery);
		// A video has no thumbnail, so its item shows the videos drawable.
		assertEquals(R.drawable.videos, shadowOf(videoItem.getDrawable()).getCreatedFromResId());

		ImageView shown = (ImageView) galleryView.findViewById(R.id.ImageView01);
		// Position 1 comes first and then 0, so moving off the first item and back to it are both
		// checked. idle runs the selection's main-looper work, and assertSame requires the very
		// bitmap of the selected item.
		for (int position = 1; position >= 0; position--) {
			gallery.setSelection(position);
			shadowOf(galleryView.getMainLooper()).idle();
			assertSame(bitmapOf((ImageView) gallery.getSelectedView()), bitmapOf(shown));
		}
	}

	@Test
	public void withNoLockedFileTheGalleryAndLaunchSaySo() {
		GalleryView gallery = Robolectric.buildActivity(GalleryView.class).setup().get();
		assertEquals(NO_FILES, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		gallery.findViewById(R.id.Launch).performClick();
		assertEquals(NO_FILES, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launchShowsThePictureDecryptedUntilItsViewReturns() throws Exception {
		GalleryView gallery = lockAndOpen();
		Intent intent = launch(gallery);

		ResolveInfo handler = gallery.getPackageManager().resolveActivity(intent, 0);
		assertEquals(ImageWebView.class.getName(), handler.activityInfo.name);
		File temp = (File) intent.getSerializableExtra("TEMP_IMAGE_FILE");
		// The locked copy has its first 1024 bytes changed, so equal bytes here show the temporary
		// file was decrypted.
		assertArrayEquals(pictureBytes, Files.readAllBytes(temp.toPath()));
		ImageWebView view = Robolectric.buildActivity(ImageWebView.class, new Intent(intent)).setup().get();
		// ImageWebView sets the WebView itself as its content, so it is the content frame's first
		// child.
		WebView webView = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(Uri.fromFile(temp).toString(), shadowOf(webView).getLastLoadedUrl());

		// A canceled result, as pressing back gives, is enough for the gallery to delete the
		// temporary file.
		shadowOf(gallery).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertFalse(temp.exists());
	}

	@Test
	public void launchHandsTheVideoToAPlayer() throws Exception {
		GalleryView galleryView = lockAndOpen();
		Gallery gallery = (Gallery) galleryView.findViewById(R.id.Gallery01);
		gallery.setSelection(1);
		shadowOf(galleryView.getMainLooper()).idle();

		Intent intent = launch(galleryView);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("video/mp4", intent.getType());
		InputStream in = new URL(intent.getDataString()).openStream();
		// The locked copy holds 2, 3, 4, so getting 1, 2, 3 back means the stream is decrypted.
		assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		in.close();
	}

	@Test
	public void unlockRestoresThePicture() throws Exception {
		GalleryView galleryView = lockAndOpen();
		String thumbnail = new DBNewFileSaveHelper(galleryView).getAllFiles().get(0).getThumbImagePath();

		// Unlock acts on the selection, position 0, which is the picture.
		galleryView.findViewById(R.id.Unlock).performClick();

		assertArrayEquals(pictureBytes, Files.readAllBytes(picture.toPath()));
		assertFalse(new File(picture.getPath() + ".lck").exists());
		// The unlocked row's cached thumbnail is deleted as well, while the video's row is left.
		assertFalse(new File(thumbnail).exists());
		ArrayList<FileMetaDataVO> rows = new DBNewFileSaveHelper(galleryView).getAllFiles();
		assertEquals(1, rows.size());
		assertEquals(video.getPath(), rows.get(0).getFilePath());
		assertEquals(1, ((Gallery) galleryView.findViewById(R.id.Gallery01)).getAdapter().getCount());
		List<Intent> broadcasts = shadowOf(galleryView.getApplication()).getBroadcastIntents();
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		// The last broadcast asks the media scanner to scan the restored file.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(picture), scan.getData());
	}
}
