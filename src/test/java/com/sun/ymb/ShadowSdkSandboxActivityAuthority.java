/*
 * Makes the sandbox authority answer false for every intent, so LocalActivityManager's launches
 * take the normal activity path under Robolectric.
 */
package com.sun.ymb;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** LocalActivityManager's launches ask this SDK 35 class, which Robolectric can't serve. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
