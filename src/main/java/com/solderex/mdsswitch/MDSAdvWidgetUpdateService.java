/*
 * Runs the widget work for MDSSwitchAdvWidget off the main thread. The provider pushes each
 * broadcast into a static queue through handleOnReceive and starts the service; onStart launches a
 * single worker that drains the queue, and handleIntent dispatches each action. Widget views are
 * rebuilt as RemoteViews from the mobile network state, the telephony network type, the operator
 * name and a cached signal level. While widgets are enabled, screen-on and screen-off receivers
 * turn a signal-strength listener on and off, and that listener redraws every widget when the
 * level bucket changes. The service stops itself only once the queue is empty and no screen
 * receivers are registered.
 */
package com.solderex.mdsswitch;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;

public class MDSAdvWidgetUpdateService extends Service implements Runnable {

	final private static String TAG = "MDS : A :";

	/**
	 * Custom broadcast actions that addPendingIntents attaches to the widget's buttons and that
	 * handleIntent dispatches on.
	 */
	public static final String ACTION_WIDGET_CLICK = "MDSSwitchAdvClick";
	public static final String ACTION_WIDGET_SETTINGS_CLICK = "MDSSwitchSettingsClick";
	public static final String ACTION_WIDGET_REFRESH = "MDSSwitchRefresh";

	/**
	 * Application context captured in onStart before the first worker starts; it is static so the
	 * worker and signalListener both read it, and it is null until the service has been started
	 * once.
	 */
	private static Context context = null;

	/**
	 * True while screenon and screenoff are registered; run() will not call stopSelf while it is
	 * set, and it prevents registering or unregistering twice.
	 */
	private static boolean started = false;
	/**
	 * True while signalListener is registered with TelephonyManager; makeTick and removeTick check
	 * it so listen is only called when the state actually changes.
	 */
	private static boolean tickStarted = false;

	private static Object sLock = new Object();
	/**
	 * sLock guards qIntents, sThreadRunning and mLastStartId. onStart sets sThreadRunning when it
	 * launches a worker, and hasMoreUpdates clears it under the same lock when it finds the queue
	 * empty. As a result, an intent queued after that check makes the next onStart start a fresh
	 * worker instead of being left in the queue.
	 */
	private static boolean sThreadRunning = false;

	/**
	 * Static so the provider can enqueue before a service instance exists; FIFO, so broadcasts are
	 * handled in arrival order.
	 */
	private static Queue<Intent> qIntents = new LinkedList<Intent>();

	/**
	 * Last bucket computed by signalListener; it starts as unknown, so widgets show ss0 until a
	 * first reading arrives.
	 */
	private SignalLevel signalLevel = SignalLevel.SIGNAL_STRENGTH_NONE_OR_UNKNOWN;

	private enum SignalLevel {
		SIGNAL_STRENGTH_NONE_OR_UNKNOWN, SIGNAL_STRENGTH_GREAT, SIGNAL_STRENGTH_GOOD, SIGNAL_STRENGTH_MODERATE,
		SIGNAL_STRENGTH_POOR
	};

	/**
	 * Created on the thread that constructs the service, so showToast can post Toast work onto
	 * that looper from the worker thread.
	 */
	private Handler mHandler = new Handler();

	// the newest start's ID, guarded by sLock
	private int mLastStartId;

	/**
	 * Runs on the broadcast thread before startService. It only enqueues; the worker thread does
	 * the handling.
	 */
	public static void handleOnReceive(Intent intent) {
		synchronized (sLock) {
			qIntents.add(intent);
		}
	}

	/**
	 * Clearing sThreadRunning in the same locked block as the emptiness check closes the gap
	 * between the worker deciding to quit and a new intent arriving.
	 */
	private static boolean hasMoreUpdates() {
		boolean hm;
		synchronized (sLock) {
			hm = !qIntents.isEmpty();
			if (!hm) {
				sThreadRunning = false;
			}
		}
		return hm;
	}

	private static Intent getNextUpdate() {
		synchronized (sLock) {
			// The worker only calls this after hasMoreUpdates has seen a non-empty queue, and
			// sThreadRunning allows only one polling worker at a time.
			return qIntents.poll();
		}
	}

	@Override
	public void onStart(Intent i, int startId) {
		super.onStart(i, startId);

		synchronized (sLock) {
			// Recorded on every start so that stopSelf(mLastStartId) in run() is ignored by the
			// system if a newer start came in after it.
			mLastStartId = startId;
			if (!sThreadRunning) {
				sThreadRunning = true;
				context = getApplicationContext();
				new Thread(this).start();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopScreenIntents();
	}

	/**
	 * Unregisters both screen receivers only if they are registered, then always stops the signal
	 * listener. Called from onDestroy and when the last widget is disabled.
	 */
	private void stopScreenIntents() {
		if (started) {
			unregisterReceiver(screenon);
			unregisterReceiver(screenoff);
			started = false;
		}

		removeTick();
	}

	/**
	 * Repeated calls are harmless: the receivers are registered once, and makeTick skips if the
	 * listener is already on. Called for the refresh, update and enabled actions.
	 */
	private void startScreenIntents() {
		if (!started) {
			started = true;
			IntentFilter onfilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			registerReceiver(screenon, onfilter);
			IntentFilter offfilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenoff, offfilter);
		}
		makeTick();
	}

	// Rather than blocking the main thread, these calls run in a separate
	// thread, so they can take as long as we want.
	@Override
	public void run() {
		while (hasMoreUpdates()) {
			Intent intent = getNextUpdate(); // Pop intent from head of queue,
												// handle
			handleIntent(intent);
		}
		// No more updates exist - the service is terminated unless screen
		// receivers are still active, onStart has started a new worker (hasMoreUpdates
		// cleared the flag) or a later start has come.
		synchronized (sLock) {
			if (!sThreadRunning && !started) // if no new worker and no screenIntents active
				stopSelf(mLastStartId);
		}
	}

	/**
	 * Dispatches one queued broadcast by its action string; an action with no matching branch is
	 * dropped without effect.
	 */
	private void handleIntent(Intent intent) {
		int[] ids = null;

		String action = intent.getAction();

		if (action.equals(ACTION_WIDGET_CLICK)) {
			handleWidgetClick(context, intent);
		} else if (action.equals(ACTION_WIDGET_SETTINGS_CLICK)) {
			launchSettingsActivity(context, "com.android.phone", "com.android.phone.Settings");
		} else if (action.equals(ACTION_WIDGET_REFRESH)) {
			startScreenIntents();
			AppWidgetManager awm = AppWidgetManager.getInstance(this);
			// A refresh click carries no widget ids, so every instance of the provider is looked
			// up and redrawn.
			ids = awm.getAppWidgetIds(new ComponentName(context, MDSSwitchAdvWidget.class));
			if (ids != null) {
				for (int id : ids) {
					updateWidget(id);
				}
			}
		}

		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			handleConnectivityChange(context, intent);
		} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			startScreenIntents();
			// For the system update broadcast the ids come from the intent extras; if the array is
			// missing, nothing is redrawn.
			ids = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			if (ids != null) {
				for (int id : ids) {
					updateWidget(id);
				}
			}
		} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
			startScreenIntents();
		} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
			// Disabled means the last widget was removed. Dropping the screen receivers and the
			// signal listener clears started, which lets run() stop the service.
			stopScreenIntents();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Builds a complete view for one widget id: the status icon and text from the mobile
	 * NetworkInfo, the cached signal bars and the three click intents, then pushes it. A null
	 * mobile NetworkInfo draws the off state.
	 */
	private void updateWidget(int id) {
		AppWidgetManager awm = AppWidgetManager.getInstance(this);
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mds_switch_widget_adv_layout);

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		State cState = mobile == null ? State.DISCONNECTED : mobile.getState(); // no mobile network: off
		setWidgetIconState(context, rv, cState);
		updSignalStrength(rv);
		addPendingIntents(context, rv);

		awm.updateAppWidget(id, rv);
	}

	/**
	 * Maps the cached bucket to a bar drawable, from ss0 for unknown up to ss4 for great; it never
	 * queries the radio itself.
	 */
	private void updSignalStrength(RemoteViews rv) {

		switch (signalLevel) {
		case SIGNAL_STRENGTH_NONE_OR_UNKNOWN:
			rv.setImageViewResource(R.id.mdsSs, R.drawable.ss0);
			break;
		case SIGNAL_STRENGTH_GREAT:
			rv.setImageViewResource(R.id.mdsSs, R.drawable.ss4);
			break;
		case SIGNAL_STRENGTH_GOOD:
			rv.setImageViewResource(R.id.mdsSs, R.drawable.ss3);
			break;
		case SIGNAL_STRENGTH_MODERATE:
			rv.setImageViewResource(R.id.mdsSs, R.drawable.ss2);
			break;
		case SIGNAL_STRENGTH_POOR:
			rv.setImageViewResource(R.id.mdsSs, R.drawable.ss1);
			break;
		}

	}

	/**
	 * Decides from the active network. No active network means mobile data is turned on, and any
	 * mobile type means it is turned off. Wi-Fi or WiMAX only shows a message and changes nothing.
	 * Any other type falls through the switch with no action.
	 */
	private void handleWidgetClick(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService
		(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ani = cm.getActiveNetworkInfo();

		if (ani == null) {
			showToast(context.getString(R.string.enablingMobileData));
			enableMobileData(context);
		} else {
			switch (ani.getType()){
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
					 showToast(context.getString(R.string.disablingMobileData));
					 disableMobileData(context);
					 break;
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
					showToast(context.getString(R.string.OthDataNetwork));
			}

		}

	}

	/**
	 * Redraws every widget from the NetworkInfo carried in the connectivity broadcast. Only a
	 * TYPE_MOBILE change shows its own state; any other network type draws the off state. Unlike
	 * updateWidget, this path does not set the signal bars.
	 */
	private void handleConnectivityChange(Context context, Intent intent) {
		NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mds_switch_widget_adv_layout);

		if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			setWidgetIconState(context, rv, networkInfo.getState());
		} else
			setWidgetIconState(context, rv, State.DISCONNECTED);

		addPendingIntents(context, rv);
		ComponentName cn = new ComponentName(context, MDSSwitchAdvWidget.class);
		AppWidgetManager.getInstance(context).updateAppWidget(cn, rv);
	}

	private void setWidgetIconState(Context context, RemoteViews rv, State cState) {

            // The operator name is blanked first so that only the CONNECTED branch shows it.
            // States without a case, such as SUSPENDED or UNKNOWN, leave the icon and status text
            // as the layout defines them.
            rv.setTextViewText(R.id.txtOperatorName, " ");

            switch (cState) {
                case DISCONNECTED:
                    rv.setImageViewResource(R.id.mdsSwitchAdvWidget, R.drawable.mds_off);
                    rv.setTextViewText(R.id.txtStatus, context.getString(R.string.MobileDataOff));
                    break;
                case CONNECTING:
                    rv.setImageViewResource(R.id.mdsSwitchAdvWidget, R.drawable.mds_changing);
                    rv.setTextViewText(R.id.txtStatus, context.getString(R.string.enablingMobileData));
                    break;
                case DISCONNECTING:
                    rv.setImageViewResource(R.id.mdsSwitchAdvWidget, R.drawable.mds_changing);
                    rv.setTextViewText(R.id.txtStatus, context.getString(R.string.disablingMobileData));
                    break;
                case CONNECTED:
                    rv.setImageViewResource(R.id.mdsSwitchAdvWidget, R.drawable.mds_on);

                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    rv.setTextViewText(R.id.txtOperatorName, tm.getNetworkOperatorName());
                    // Network types not listed here leave txtStatus unset.
                    switch (tm.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            rv.setTextViewText(R.id.txtStatus, context.getString(R.string.nTypeUnknown));
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            rv.setTextViewText(R.id.txtStatus, context.getString(R.string.nTypeGPRS));
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            rv.setTextViewText(R.id.txtStatus, context.getString(R.string.nTypeEDGE));
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            rv.setTextViewText(R.id.txtStatus, context.getString(R.string.nTypeCDMA));
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            rv.setTextViewText(R.id.txtStatus, context.getString(R.string.nTypeEVDO0));
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            rv.setTextViewText(R.id.txtStatus, context.getString(R.string.nTypeEVDOA));
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            rv.setTextViewText(R.id.txtStatus, context.getString(R.string.nType1xRTT));
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            rv.setTextViewText(R.id.txtStatus, context.getString(R.string.nTypeUMTS));
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            rv.setTextViewText(R.id.txtStatus, context.getString(R.string.nTypeHSDPA));
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            rv.setTextViewText(R.id.txtStatus, context.getString(R.string.nTypeHSUPA));
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            rv.setTextViewText(R.id.txtStatus, context.getString(R.string.nTypeHSPA));
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            rv.setTextViewText(R.id.txtStatus, context.getString(R.string.nTypeEVDOB));
                            break;
                    }
            }
			// Switch cState
	}

	/**
	 * Reflectively calls TelephonyManager's non-public getITelephony to get the internal telephony
	 * object. Any reflection failure propagates to the caller as one of the declared exceptions.
	 */
	protected static Object getITelephony(Context context) throws SecurityException,
			 NoSuchMethodException, IllegalArgumentException, InvocationTargetException, IllegalAccessException {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		Method getITelephony = tm.getClass().getDeclaredMethod("getITelephony");
		// suppress the Java Access control
		if (!getITelephony.isAccessible())
			getITelephony.setAccessible(true);

		return getITelephony.invoke(tm);
	}

	/**
	 * Invokes enableDataConnectivity by name on that object. Any failure, such as a missing method
	 * or a refused call, is caught, shown as a toast and logged instead of ending the worker.
	 */
	private void enableMobileData(Context context) {
		try {
			Object iTelephony = getITelephony(context);
			Method action = iTelephony.getClass().getMethod("enableDataConnectivity");
			action.invoke(iTelephony);
		} catch (Exception e) {
			showToast(context.getString(R.string.errEnMDN));
			Log.e(TAG, "enableMobileData : Cannot toggle mobile data state", e);
		}
	}

	/**
	 * Mirror of enableMobileData using disableDataConnectivity, with its own error string.
	 */
	private void disableMobileData(Context context) {
		try {
			Object iTelephony = getITelephony(context);
			Method action = iTelephony.getClass().getMethod("disableDataConnectivity");
			action.invoke(iTelephony);
		} catch (Exception e) {
			showToast(context.getString(R.string.errDisMDN));
			Log.e(TAG, "disableMobileData : Cannot toggle mobile data state", e);
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service context,
	 * not from an activity.
	 */
	private void launchSettingsActivity(Context context, String packageName, String className) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(packageName, className);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * All three intents target the provider, so a click comes back through
	 * MDSSwitchAdvWidget.onReceive into the queue. They share request code 0 but differ in action,
	 * so PendingIntent keeps three distinct entries instead of reusing one.
	 */
	private void addPendingIntents(Context context, RemoteViews rv) {
		Intent active = new Intent(context, MDSSwitchAdvWidget.class);
		active.setAction(ACTION_WIDGET_CLICK);

		// Set the action for the intent.
		// When the user touches a particular view, it will have the effect
		// of broadcasting ACTION_WIDGET_CLICK.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
		rv.setOnClickPendingIntent(R.id.mdsSwitchAdvWidget, actionPendingIntent);

		Intent mdsSettings = new Intent(context, MDSSwitchAdvWidget.class);
		// Set the action for the intent.
		// When the user touches a particular view, it will have the effect
		// of broadcasting ACTION_WIDGET_SETTINGS_CLICK.
		mdsSettings.setAction(ACTION_WIDGET_SETTINGS_CLICK);
		actionPendingIntent = PendingIntent.getBroadcast(context, 0, mdsSettings, 0);
		rv.setOnClickPendingIntent(R.id.mdsSwitchSettings, actionPendingIntent);

		Intent mdsRef = new Intent(context, MDSSwitchAdvWidget.class);
		mdsRef.setAction(ACTION_WIDGET_REFRESH);
		actionPendingIntent = PendingIntent.getBroadcast(context, 0, mdsRef, 0);
		rv.setOnClickPendingIntent(R.id.mdsSwitchRefresh, actionPendingIntent);
	}

	BroadcastReceiver tick = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals(Intent.ACTION_TIME_TICK))
				return;
		}
	};

	/**
	 * Screen-on resumes signal listening and screen-off pauses it, so signal readings and the
	 * redraws they cause only happen while the display is on.
	 */
	BroadcastReceiver screenon = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
				makeTick();
		}
	};

	BroadcastReceiver screenoff = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				removeTick();
		}
	};

	/**
	 * Despite its name, this only toggles the signal listener; tickStarted keeps it from
	 * registering twice.
	 */
	protected void makeTick() {
		if (!tickStarted) {
			listenToSignalStrength();
			tickStarted = true;
		}
	}

	protected void removeTick() {
		if (tickStarted) {
			unlistenToSignalStrength();
			tickStarted = false;
		}
	}

	PhoneStateListener signalListener = new PhoneStateListener() {

		@Override
		public void onSignalStrengthChanged(int aSignal) {

			// Kept for comparison after bucketing, so widgets are redrawn only when the bucket
			// changes, not on every reading.
			SignalLevel previousLevel = signalLevel;

			// Values from 0 to 98 are bucketed: 16 and up is great, 8 to 15 good, 4 to 7 moderate
			// and 0 to 3 poor; 99 or a negative value is unknown. For example, 10 gives GOOD, and
			// a later 12 triggers no redraw.
			if (aSignal >= 0 && aSignal < 99) {
				if (aSignal >= 16)
					signalLevel = SignalLevel.SIGNAL_STRENGTH_GREAT;
				else if (aSignal >= 8)
					signalLevel = SignalLevel.SIGNAL_STRENGTH_GOOD;
				else if (aSignal >= 4)
					signalLevel = SignalLevel.SIGNAL_STRENGTH_MODERATE;
				else
					signalLevel = SignalLevel.SIGNAL_STRENGTH_POOR;

			} else {
				signalLevel = SignalLevel.SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
			}

			if (signalLevel != previousLevel) {
				// the level changed
				AppWidgetManager awm = AppWidgetManager.getInstance(context);
				int[] ids = awm.getAppWidgetIds(new ComponentName(context, MDSSwitchAdvWidget.class));

				if (ids != null) {
					for (int id : ids) {
						updateWidget(id);
					}
				}
			}
		}
	};

	private void listenToSignalStrength() {
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_SIGNAL_STRENGTH delivers the integer onSignalStrengthChanged callback used above;
		// LISTEN_NONE in unlistenToSignalStrength cancels it.
		manager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
	}

	private void unlistenToSignalStrength() {
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		manager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Posts to mHandler because callers run on the worker thread.
	 */
	private void showToast(final CharSequence msg) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
