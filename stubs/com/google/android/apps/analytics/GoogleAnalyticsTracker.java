/*
 * Stand-in for Google Analytics' tracker, which no registry here serves.
 * It sends nothing: it only logs the pages that would be tracked.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public void trackPageView(String page) {
		Log.d("GoogleAnalyticsTracker", page);
	}
}
