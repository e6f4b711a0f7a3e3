/*
 * Checks the simple widget, whose single button shows the mobile network's state and toggles it.
 * Updates and clicks go straight to a new provider through WidgetHost, and ShadowHomeScreen lets
 * provider-wide updates reach each placed widget. ShadowRadio is applied only to the toggling
 * test, so the other tests run against Robolectric's own TelephonyManager shadow, where the widget
 * cannot switch the radio.
 */
package com.solderex.mdsswitch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;

import com.solderex.mdsswitch.stubs.ShadowHomeScreen;
import com.solderex.mdsswitch.stubs.ShadowRadio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHomeScreen.class)
public class MDSSwitchWidgetTest {

	private WidgetHost host;
	private int widget;

	@Before
	public void setUp() throws Exception {
		host = new WidgetHost();
		widget = host.place(MDSSwitchWidget.class, R.layout.mds_switch_widget_layout);
	}

	private void update(State mobile, int icon) throws Exception {
		host.mobile(mobile);
		host.send(new MDSSwitchWidget(), WidgetHost.update(widget));
		// The state's name labels a failing assertion, since several states are checked in a row.
		assertEquals(mobile.name(), icon, host.image(widget, R.id.mdsSwitchWidgetButton));
	}

	@Test
	public void updateShowsTheMobileNetworkWithTheClickAttached() throws Exception {
		update(State.DISCONNECTED, R.drawable.mds_off);
		update(State.CONNECTED, R.drawable.mds_on);
		// Both connecting and disconnecting show the changing image.
		update(State.CONNECTING, R.drawable.mds_changing);
		update(State.DISCONNECTING, R.drawable.mds_changing);

		// a device without a mobile network shows the switch off
		shadowOf(host.connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		host.send(new MDSSwitchWidget(), WidgetHost.update(widget));
		assertEquals(R.drawable.mds_off, host.image(widget, R.id.mdsSwitchWidgetButton));

		Intent click = host.click(widget, R.id.mdsSwitchWidgetButton);
		assertEquals(MDSWidgetUpdateService.ACTION_WIDGET_CLICK, click.getAction());
		// The button's intent goes to MDSSwitchWidget itself, which is why click() hands
		// ACTION_WIDGET_CLICK straight to a provider instance.
		assertEquals(MDSSwitchWidget.class.getName(), click.getComponent().getClassName());
	}

	private void click(int toast, State mobileAfter) throws Exception {
		host.send(new MDSSwitchWidget(), new Intent(MDSWidgetUpdateService.ACTION_WIDGET_CLICK));
		assertEquals(host.app.getString(toast), ShadowToast.getTextOfLatestToast());
		// mobileState() throws once the mobile NetworkInfo has been set to null, so callers keep
		// one set.
		assertEquals(mobileAfter, host.mobileState());
	}

	@Test
	@Config(shadows = ShadowRadio.class)
	public void clickTogglesMobileDataThroughTheRadio() throws Exception {
		host.mobile(State.DISCONNECTED);
		click(R.string.enablingMobileData, State.CONNECTED);
		click(R.string.disablingMobileData, State.DISCONNECTED);

		host.wifi();
		// wifi() makes Wi-Fi the active network with mobile disconnected; the click then only
		// shows OthDataNetwork and leaves mobile data off.
		click(R.string.OthDataNetwork, State.DISCONNECTED);
	}

	@Test
	public void clickWithoutTheRadiosMethodsShowsTheError() throws Exception {
		host.mobile(State.DISCONNECTED);
		// Without ShadowRadio the toggle fails in both directions: each click shows its error
		// toast and the mobile state stays as it was.
		click(R.string.errEnMDN, State.DISCONNECTED);
		host.mobile(State.CONNECTED);
		click(R.string.errDisMDN, State.CONNECTED);
	}

	@Test
	public void connectivityChangeMakesEveryWidgetFollow() throws Exception {
		// A second widget is placed here, so each broadcast has to update every widget of the
		// provider.
		int other = host.place(MDSSwitchWidget.class, R.layout.mds_switch_widget_layout);

		host.broadcast(WidgetHost.connectivityChange(host.wifi()));
		assertEquals(R.drawable.mds_off, host.image(widget, R.id.mdsSwitchWidgetButton));
		assertEquals(R.drawable.mds_off, host.image(other, R.id.mdsSwitchWidgetButton));

		host.broadcast(WidgetHost.connectivityChange(host.mobile(State.CONNECTED)));
		assertEquals(R.drawable.mds_on, host.image(widget, R.id.mdsSwitchWidgetButton));
		assertEquals(R.drawable.mds_on, host.image(other, R.id.mdsSwitchWidgetButton));
	}
}
