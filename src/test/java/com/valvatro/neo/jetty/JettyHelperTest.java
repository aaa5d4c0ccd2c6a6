/*
 * Checks that the local server streams a registered, shared video back unchanged and typed as mp4,
 * and answers 404 for an unregistered path and for other routes. The server is started once and
 * polled until it reports running before any request is made.
 */
package com.valvatro.neo.jetty;

import android.os.Environment;
import android.provider.MediaStore;

import com.valvatro.neo.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JettyHelperTest {

	@Test
	public void lockedVideoIsStreamedDecrypted() throws Exception {
		TestMedia media = TestMedia.register();
		File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
		byte[] bytes = new byte[3000];
		// Each index is cast to a byte, so values wrap every 256 (index 256 stores 0), letting
		// assertArrayEquals catch shifted or truncated output.
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		Files.write(video.toPath(), bytes);
		// The video is added to the test media store under the video URI and then shared.
		TestMedia.share(media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video));

		JettyHelper.start();
		// Polls at most 100 times, 50 ms apart, so the test waits about 5 seconds for the server
		// before requesting anyway.
		for (int i = 0; i < 100 && !JettyHelper.isRunning; i++) {
			Thread.sleep(50);
		}
		String server = "http://localhost:" + JettyHelper.PORT;
		HttpURLConnection conn = (HttpURLConnection) new URL(server + "/?video="
				+ URLEncoder.encode(video.getPath(), "utf-8")).openConnection();
		InputStream in = conn.getInputStream();
		assertArrayEquals(bytes, in.readAllBytes());
		in.close();
		assertEquals("video/mp4", conn.getContentType());

		File outside = File.createTempFile("outside", ".mp4");
		// A .lck file sits beside this path, but the path was never added to the media store.
		Files.write(new File(outside.getPath() + ".lck").toPath(), bytes);
		conn = (HttpURLConnection) new URL(server + "/?video="
				+ URLEncoder.encode(outside.getPath(), "utf-8")).openConnection();
		assertEquals(404, conn.getResponseCode());

		// Only the root path with a video parameter is served.
		conn = (HttpURLConnection) new URL(server + "/other").openConnection();
		assertEquals(404, conn.getResponseCode());
	}
}
