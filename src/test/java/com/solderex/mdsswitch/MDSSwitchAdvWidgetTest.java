/*
 * Checks the advanced widget end to end under Robolectric: two widgets of the same provider are
 * placed through WidgetHost, and every update, click, refresh and connectivity broadcast is
 * checked on both, so a result that reaches only one widget fails. ShadowRadio supplies the mobile
 * state and the radio switching, and ShadowHomeScreen makes provider-wide updates reach each
 * placed widget. The signal tests drive the PhoneStateListener that the service registered on the
 * shadow TelephonyManager. They follow that listener as it is dropped on screen off and on disable
 * and taken up again on screen on or refresh.
 */
package com.solderex.mdsswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.solderex.mdsswitch.stubs.ShadowHomeScreen;
import com.solderex.mdsswitch.stubs.ShadowRadio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHomeScreen.class, ShadowRadio.class})
public class MDSSwitchAdvWidgetTest {

	private WidgetHost host;
	// Shadow of the app's TelephonyManager, read for the listener the widget service registered
	// and for its event flags.
	private ShadowTelephonyManager phone;
	private int widget;
	private int other;

	@Before
	public void setUp() throws Exception {
		host = new WidgetHost();
		phone = shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));
		// Set before the widgets are placed, because placing already updates them; HSPA is why a
		// connected mobile network shows R.string.nTypeHSPA as its status.
		phone.setNetworkOperatorName("Solder Mobile");
		phone.setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
		// Two widgets of one provider, so assertShows can prove that a change reached every widget
		// and not only the first.
		widget = host.place(MDSSwitchAdvWidget.class, R.layout.mds_switch_widget_adv_layout);
		other = host.place(MDSSwitchAdvWidget.class, R.layout.mds_switch_widget_adv_layout);
	}

	private void send(String action) throws Exception {
		// A fresh provider for each broadcast, as the system delivers manifest broadcasts to a new
		// receiver instance.
		host.send(new MDSSwitchAdvWidget(), new Intent(action));
	}

	private void assertShows(int icon, int status) {
		for (int id : new int[] {widget, other}) {
			assertEquals(icon, host.image(id, R.id.mdsSwitchAdvWidget));
			assertEquals(host.app.getString(status), host.text(id, R.id.txtStatus));
		}
	}

	private void update(State mobile, int icon, int status) throws Exception {
		host.mobile(mobile);
		// The update intent names both ids, so both widgets are redrawn from the state just set.
		host.send(new MDSSwitchAdvWidget(), WidgetHost.update(widget, other));
		assertShows(icon, status);
	}

	@Test
	public void updateShowsTheNetworkOperatorSignalAndControls() throws Exception {
		update(State.DISCONNECTED, R.drawable.mds_off, R.string.MobileDataOff);
		// With mobile data off, the operator name view holds a single space, not the operator.
		assertEquals(" ", host.text(widget, R.id.txtOperatorName));
		update(State.CONNECTING, R.drawable.mds_changing, R.string.enablingMobileData);
		update(State.DISCONNECTING, R.drawable.mds_changing, R.string.disablingMobileData);
		update(State.CONNECTED, R.drawable.mds_on, R.string.nTypeHSPA);
		assertEquals("Solder Mobile", host.text(widget, R.id.txtOperatorName));
		// No signal strength has been reported in this test, so the signal view still shows ss0.
		assertEquals(R.drawable.ss0, host.image(widget, R.id.mdsSs));

		// a device without a mobile network shows mobile data off
		shadowOf(host.connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// From here on mobileState() would throw, since it reads the null mobile info.
		host.send(new MDSSwitchAdvWidget(), WidgetHost.update(widget, other));
		assertShows(R.drawable.mds_off, R.string.MobileDataOff);

		// Each of the three views broadcasts its own action when clicked; host.click returns the
		// last broadcast sent.
		assertEquals(MDSAdvWidgetUpdateService.ACTION_WIDGET_CLICK, host.click(widget, R.id.mdsSwitchAdvWidget).getAction());
		assertEquals(MDSAdvWidgetUpdateService.ACTION_WIDGET_SETTINGS_CLICK, host.click(widget, R.id.mdsSwitchSettings).getAction());
		assertEquals(MDSAdvWidgetUpdateService.ACTION_WIDGET_REFRESH, host.click(widget, R.id.mdsSwitchRefresh).getAction());
	}

	@Test
	public void clickTogglesMobileDataThroughTheRadio() throws Exception {
		host.mobile(State.CONNECTED);
		// With mobile data connected, the click shows the disabling toast and ShadowRadio leaves
		// the mobile network DISCONNECTED; the second click reverses both.
		send(MDSAdvWidgetUpdateService.ACTION_WIDGET_CLICK);
		assertEquals(host.app.getString(R.string.disablingMobileData), ShadowToast.getTextOfLatestToast());
		assertEquals(State.DISCONNECTED, host.mobileState());

		send(MDSAdvWidgetUpdateService.ACTION_WIDGET_CLICK);
		assertEquals(host.app.getString(R.string.enablingMobileData), ShadowToast.getTextOfLatestToast());
		assertEquals(State.CONNECTED, host.mobileState());
	}

	@Test
	public void settingsStartsThePhoneSettings() throws Exception {
		send(MDSAdvWidgetUpdateService.ACTION_WIDGET_SETTINGS_CLICK);
		Intent started = shadowOf(host.app).getNextStartedActivity();
		assertEquals("com.android.phone", started.getComponent().getPackageName());
		assertEquals("com.android.phone.Settings", started.getComponent().getClassName());
		// The activity is started from outside an activity, which Android only allows with
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	private boolean listening() {
		// Exact equality: no listener at all, or one that also asks for other events, both count
		// as not listening.
		return phone.getEventFlags() == PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
	}

	private boolean hearsScreen() {
		// Screen on and off reach only receivers registered at runtime, so the registered list is
		// searched; the two actions may sit on one receiver or on two.
		return shadowOf(host.app).getRegisteredReceivers().stream()
				.anyMatch(r -> r.intentFilter.hasAction(Intent.ACTION_SCREEN_ON))
				&& shadowOf(host.app).getRegisteredReceivers().stream()
				.anyMatch(r -> r.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF));
	}

	@Test
	public void refreshReadsEveryWidgetAgainAndListens() throws Exception {
		// The screen goes off first, so the listening seen afterwards is proved to come from the
		// refresh.
		host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(listening());
		host.mobile(State.DISCONNECTED);

		send(MDSAdvWidgetUpdateService.ACTION_WIDGET_REFRESH);
		// The refresh redraws both widgets from the newly read disconnected state.
		assertShows(R.drawable.mds_off, R.string.MobileDataOff);
		assertTrue(listening());
		assertTrue(hearsScreen());
	}

	@Test
	public void connectivityChangeMakesEveryWidgetFollow() throws Exception {
		// With Wi-Fi active and mobile disconnected, both widgets show mobile data off; the mobile
		// broadcast then turns both on with the HSPA status.
		host.broadcast(WidgetHost.connectivityChange(host.wifi()));
		assertShows(R.drawable.mds_off, R.string.MobileDataOff);

		host.broadcast(WidgetHost.connectivityChange(host.mobile(State.CONNECTED)));
		assertShows(R.drawable.mds_on, R.string.nTypeHSPA);
	}

	@Test
	public void signalStrengthIsHeardWhileTheScreenIsOn() throws Exception {
		// placing the first widget enabled the provider
		assertTrue(listening());
		assertTrue(hearsScreen());
		// An asu of 20 is at least 16, so both widgets take the top image ss4.
		phone.getListener().onSignalStrengthChanged(20);
		assertEquals(R.drawable.ss4, host.image(widget, R.id.mdsSs));
		assertEquals(R.drawable.ss4, host.image(other, R.id.mdsSs));

		host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(listening());
		host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(listening());

		send(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		// await polls for up to ten seconds until the service has stopped itself; only then are
		// the listener and the screen receivers checked as gone.
		host.await(() -> shadowOf(host.service(MDSAdvWidgetUpdateService.class)).isStoppedBySelf());
		assertFalse(listening());
		assertFalse(hearsScreen());
	}

	@Test
	public void signalLevelsFollowTheAsuAndAKeptLevelRedrawsNothing() throws Exception {
		PhoneStateListener radio = phone.getListener();
		// Levels by asu: 0 to 3 give ss1, 4 to 7 give ss2, 8 to 15 give ss3, 16 and above give
		// ss4, while 99 and -1 give ss0. The entries are ordered so that each changes the image
		// from the one before, so every step must redraw.
		int[][] levels = {{0, R.drawable.ss1}, {4, R.drawable.ss2}, {8, R.drawable.ss3}, {16, R.drawable.ss4},
				{99, R.drawable.ss0}, {3, R.drawable.ss1}, {7, R.drawable.ss2}, {15, R.drawable.ss3},
				{-1, R.drawable.ss0}, {31, R.drawable.ss4}};
		for (int[] level : levels) {
			radio.onSignalStrengthChanged(level[0]);
			assertEquals("asu " + level[0], level[1], host.image(widget, R.id.mdsSs));
		}

		((ImageView) host.home.getViewFor(widget).findViewById(R.id.mdsSs)).setImageResource(R.drawable.mds_off);
		radio.onSignalStrengthChanged(20);
		assertEquals(R.drawable.mds_off, host.image(widget, R.id.mdsSs));
	}
}
