/*
 * Every entry point, whether place, broadcast or send, ends in startServices. That call idles the
 * main looper, starts or restarts each service a receiver asked for, and waits on the services'
 * static sThreadRunning flags until their worker threads are idle. A test can therefore read views
 * right after any call. State helpers set the mobile and Wi-Fi NetworkInfo through
 * ShadowRadio.Radio.mobile, and readers pull drawable ids and text from the views the shadow
 * AppWidgetManager holds per widget id.
 */
package com.solderex.mdsswitch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import com.solderex.mdsswitch.stubs.ShadowRadio;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The home screen's part in the tests: places widgets, hands them the broadcasts a device sends,
 * starts the services that the receivers ask for and reads what the widgets show.
 */
final class WidgetHost {

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
	final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * Controllers are keyed by service class name, so each service class keeps one instance across
	 * starts until it stops itself.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

	/** The services keep their queue and flags for the life of the process; each test starts from none. */
	WidgetHost() throws Exception {
		// A true sThreadRunning left over from an earlier test would keep startServices waiting
		// until its ten-second deadline fails the test.
		for (Class<?> service : new Class<?>[] {MDSWidgetUpdateService.class, MDSAdvWidgetUpdateService.class}) {
			((Queue<?>) field(service, "qIntents").get(null)).clear();
			field(service, "sThreadRunning").setBoolean(null, false);
		}
		field(MDSAdvWidgetUpdateService.class, "started").setBoolean(null, false);
		field(MDSAdvWidgetUpdateService.class, "tickStarted").setBoolean(null, false);
	}

	private static Field field(Class<?> service, String name) throws Exception {
		// getDeclaredField finds only fields declared on that class itself and throws if the name
		// is gone, so a renamed field fails every test at construction.
		Field field = service.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Places a widget as the home screen does: its provider is enabled where it is the first, then updated. */
	int place(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
		int id = home.createWidget(provider, layout);
		startServices();
		return id;
	}

	/** A broadcast from the device to the manifest's receivers. */
	void broadcast(Intent intent) throws Exception {
		app.sendBroadcast(intent);
		startServices();
	}

	/** A broadcast that the device addresses to the provider itself. */
	void send(AppWidgetProvider provider, Intent intent) throws Exception {
		provider.onReceive(app, intent);
		startServices();
	}

	/**
	 * Starts each service that a receiver asked for, where one still runs it gets the start, and
	 * waits until their worker threads have handled what was queued.
	 */
	@SuppressWarnings("unchecked")
	void startServices() throws Exception {
		// Idling first runs work posted to the main looper, so start requests made there are
		// recorded before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			String name = next.getComponent().getClassName();
			ServiceController<? extends Service> service = running.get(name);
			// A service that stopped itself is built anew, as Android would create it again for
			// the next start.
			if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create();
				running.put(name, service);
			}
			// Every start is delivered with flags 0 and startId 1.
			service.withIntent(next).startCommand(0, 1);
		}
		// Waits until neither service's worker thread is running; the final idle then runs what
		// reached the main looper meanwhile, before the caller reads the widgets.
		await(() -> !working(MDSWidgetUpdateService.class) && !working(MDSAdvWidgetUpdateService.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean working(Class<?> service) {
		try {
			// Exceptions are rethrown as AssertionError because a BooleanSupplier cannot throw
			// checked ones.
			return field(service, "sThreadRunning").getBoolean(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	Service service(Class<? extends Service> cls) {
		// Throws NullPointerException if the service was never started through startServices.
		return running.get(cls.getName()).get();
	}

	/** Waits for what the services' worker threads do, running the main looper meanwhile. */
	void await(BooleanSupplier condition) throws InterruptedException {
		// Gives up after ten seconds, where fail throws and so ends the loop; between polls it
		// sleeps 5 ms so the worker threads can progress.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			Thread.sleep(5);
		}
	}

	static Intent update(int... ids) {
		// AppWidgetProvider.onReceive passes these ids on to onUpdate.
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
	}

	NetworkInfo mobile(NetworkInfo.State state) {
		return ShadowRadio.Radio.mobile(state);
	}

	/** Wi-Fi connected and active, mobile disconnected. */
	NetworkInfo wifi() {
		// Mobile is set first because Radio.mobile sets a null active network, which clears the
		// networks; set after it, Wi-Fi stays active.
		mobile(NetworkInfo.State.DISCONNECTED);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		return wifi;
	}

	static Intent connectivityChange(NetworkInfo info) {
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
	}

	NetworkInfo.State mobileState() {
		// Throws NullPointerException when the mobile info was set to null.
		return connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
	}

	int image(int widgetId, int viewId) {
		ImageView image = home.getViewFor(widgetId).findViewById(viewId);
		// Returns the resource id the shown drawable was made from, so tests compare it with
		// R.drawable ids.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	String text(int widgetId, int viewId) {
		return ((TextView) home.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	/** Taps a view of the widget and returns the intent that it broadcasts. */
	Intent click(int widgetId, int viewId) {
		home.getViewFor(widgetId).findViewById(viewId).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The newest recorded broadcast is taken as the click's; a click that sends nothing
		// returns an older broadcast, or throws when none was ever sent.
		return sent.get(sent.size() - 1);
	}
}
