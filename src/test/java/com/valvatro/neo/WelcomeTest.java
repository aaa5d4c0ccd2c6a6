/*
 * Tests Welcome as Main opens it. The first entry must save the password and e-mail and open the
 * menu with its intents, and empty or wrong entries must be turned away. A forgotten password must
 * be mailed through a local test server, and an error toast must follow once that server is
 * stopped.
 */
package com.valvatro.neo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.eclipse.jetty.server.Server;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import appserver.ForgotPasswordServlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	/**
	 * The menu buttons, which stay hidden until a password is accepted.
	 */
	private static final int[] MENU = { R.id.pictures, R.id.videos, R.id.lockedFiles };

	private SharedPreferences settings() {
		// The same preferences file that Welcome reads, so a test can store a password before
		// opening it.
		return RuntimeEnvironment.getApplication().getSharedPreferences(Main.PREFS_NAME, 0);
	}

	// Starts the app as the launcher does and opens the screen that Main asks for.
	private Welcome open() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// nextStarted waits for the intent Main starts, which must resolve to Welcome.
		Intent intent = TestMedia.nextStarted(main);
		assertEquals(Welcome.class.getName(), main.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(Welcome.class, intent).setup().get();
	}

	private static void enter(Welcome welcome, String password) {
		((EditText) welcome.findViewById(R.id.password)).setText(password);
		welcome.findViewById(R.id.enter).performClick();
	}

	private static String toastAfter(final View button) throws Exception {
		// Reset first, so a toast left from earlier does not count; PasswordSender works on its
		// own thread, so the looper runs until a toast appears.
		ShadowToast.reset();
		button.performClick();
		TestMedia.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void firstUseSavesThePasswordAndOpensTheMenu() throws Exception {
		Welcome welcome = open();
		((EditText) welcome.findViewById(R.id.email)).setText("me@example.org");
		enter(welcome, "secret");

		assertEquals("secret", settings().getString("password", null));
		assertEquals("me@example.org", settings().getString("email", null));
		for (int id : MENU) {
			assertEquals(View.VISIBLE, welcome.findViewById(id).getVisibility());
		}
		welcome.findViewById(R.id.videos).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MediaGridView.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(MediaGridView.VIDEOS, false));
		welcome.findViewById(R.id.lockedFiles).performClick();
		assertEquals(GalleryView.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyOrWrongPasswordIsToldAndOpensNothing() throws Exception {
		// A stored password makes this a later entry: the e-mail field is hidden and entries are
		// compared.
		settings().edit().putString("password", "secret").commit();
		Welcome welcome = open();
		enter(welcome, "");
		assertEquals("Please enter your password.", ShadowToast.getTextOfLatestToast());
		enter(welcome, "guess");
		assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
		// Neither entry overwrote the stored password.
		assertEquals("secret", settings().getString("password", null));
		for (int id : MENU) {
			assertEquals(View.GONE, welcome.findViewById(id).getVisibility());
		}
	}

	@Test
	public void forgotPasswordMailsItThroughTheServer() throws Exception {
		settings().edit().putString("password", "secret").putString("email", "me@example.org").commit();
		File outbox = File.createTempFile("outbox", ".txt");
		// The test server is given outbox, where the test then reads the mail; it is stopped in
		// finally even when the assertion fails.
		Server server = ForgotPasswordServlet.start(outbox);
		Welcome welcome = open();
		try {
			assertEquals("Password sent. Please check email.", toastAfter(welcome.findViewById(R.id.forgotPassword)));
		} finally {
			server.stop();
		}
		String mail = new String(Files.readAllBytes(outbox.toPath()), "utf-8");
		// The mail must carry the stored e-mail and password.
		assertTrue(mail, mail.contains("me@example.org") && mail.contains("secret"));

		// With the server stopped, the same button gives the connection error.
		assertEquals("ERR: Check internet connection.", toastAfter(welcome.findViewById(R.id.forgotPassword)));
	}
}
