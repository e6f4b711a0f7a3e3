/*
 * Stand-in for the phone's radio, not part of the widgets. The widgets reach it through
 * TelephonyManager's private getITelephony() and call the public no-argument
 * enableDataConnectivity()/disableDataConnectivity() that the Android versions they target have.
 * Radio switches mobile data the way the phone does: the mobile NetworkInfo that
 * ConnectivityManager reports follows, and CONNECTIVITY_ACTION is broadcast with it.
 */
package com.solderex.mdsswitch.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowRadio extends ShadowTelephonyManager {

	@Implementation
	protected static ITelephony getITelephony() {
		return new Radio();
	}

	public static class Radio extends ITelephony.Default {

		public boolean enableDataConnectivity() {
			return switchMobileData(true);
		}

		public boolean disableDataConnectivity() {
			return switchMobileData(false);
		}

		private static boolean switchMobileData(boolean enabled) {
			NetworkInfo mobile = mobile(enabled ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
					.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
			// Always returns true, changing the state and sending the broadcast at once; on a
			// phone the switch takes effect later and the call can report failure.
			return true;
		}

		/** Sets the mobile network's state; a connected one is the active network. */
		public static NetworkInfo mobile(NetworkInfo.State state) {
			ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
					ConnectivityManager.TYPE_MOBILE, 0, true, state);
			// a null active network clears every network, so the mobile one is set after it
			shadowOf(cm).setActiveNetworkInfo(state == NetworkInfo.State.CONNECTED ? mobile : null);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
			return mobile;
		}
	}
}
