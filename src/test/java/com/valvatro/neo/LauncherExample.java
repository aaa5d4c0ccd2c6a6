package com.valvatro.neo;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example of the README, not a test: starts Main as the launcher does, under Robolectric,
 * lets its start finish and prints what came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		Intent started = TestMedia.nextStarted(main);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("started: " + started);
	}
}
