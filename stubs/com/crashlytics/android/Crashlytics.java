/*
 * Stand-in for Crashlytics, the crash-report kit that Fabric starts; no registry here serves it.
 * It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
