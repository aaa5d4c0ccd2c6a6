package com.valvatro.neo;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example of the README, not a test: starts Main as the launcher does, under Robolectric,
 * lets its start finish and prints what came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		TestMedia.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("started: " + shadowOf(main).getNextStartedActivity());
	}
}
