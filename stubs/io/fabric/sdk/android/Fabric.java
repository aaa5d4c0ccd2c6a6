/*
 * Stand-in for Fabric, the crash-report service's SDK, which no registry here serves.
 * It starts no kit: no report leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static Fabric with(Context context, Object... kits) {
		return new Fabric();
	}
}
