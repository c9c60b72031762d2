/*
 * Stand-in for the OneSignal push SDK, whose build needs libraries that no reachable registry
 * serves and whose push delivery needs OneSignal's servers. It takes the calls that the app makes
 * at start and delivers no notifications.
 */
package com.onesignal;

import android.content.Context;

public class OneSignal {

	public enum OSInFocusDisplayOption {
		None
	}

	public static Builder startInit(Context context) {
		return new Builder();
	}

	public static class Builder {

		public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
			return this;
		}

		public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
			return this;
		}

		/**
		 * Does nothing here, whereas the OneSignal SDK starts itself on init.
		 */
		public void init() {
		}
	}
}
