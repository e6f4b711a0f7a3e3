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
			Context context = RuntimeEnvironment.getApplication();
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = ShadowNetworkInfo.newInstance(
					enabled ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
					ConnectivityManager.TYPE_MOBILE, 0, true,
					enabled ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			// a null active network clears every network, so the mobile one is set after it
			shadowOf(cm).setActiveNetworkInfo(enabled ? mobile : null);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
			context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
					.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
			return true;
		}
	}
}
