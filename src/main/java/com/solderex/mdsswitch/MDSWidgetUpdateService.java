package com.solderex.mdsswitch;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;

public class MDSWidgetUpdateService extends Service implements Runnable
{
	/**
	 * MDSSwitch click action to override MobileData.
	 */
	public static final String ACTION_WIDGET_CLICK = "MDSSwitchClick";

	/**
	 * MDSSwitch log tag
	 */
	private static final String TAG = "MDS : S : ";

	/**
	 * Application context, set when a worker thread is started; the handlers use it instead of the
	 * service instance.
	 */
	private static Context context = null;

	/**
	 * Guards qIntents and sThreadRunning, which broadcast callers, onStart and the worker thread
	 * all share.
	 */
	private static Object sLock = new Object();

	/**
	 * True while a worker thread is draining the queue, so at most one is started at a time.
	 */
	private static boolean sThreadRunning = false;

	private static Queue<Intent> qIntents = new LinkedList<Intent>();
	
	/**
	 * Created when the service is constructed, on the main thread, so posted runnables run there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * The newest start's ID, guarded by sLock; stopping with it leaves the service running when a
	 * later start has come.
	 */
	private int mLastStartId;

	/**
	 * Only queues the intent. It is processed once the service is started and its worker thread
	 * drains the queue.
	 */
	public static void handleOnReceive(Intent intent) {
		synchronized (sLock) {
			qIntents.add(intent);
			Log.d(TAG, "handleOnReceive : currIntent : " + intent);
		}
	}

	private static boolean hasMoreUpdates() {

		synchronized (sLock) {
			boolean hasIntents = !qIntents.isEmpty();
			// The flag is cleared under the same lock as the emptiness check. An intent queued
			// after this returns false therefore makes the next onStart start a new thread.
			if (!hasIntents) {
				sThreadRunning = false;
			}
			return hasIntents;
		}
	}

	private static Intent getNextUpdate() {

		synchronized (sLock) {
			// With one consumer thread, the queue cannot be empty here after hasMoreUpdates
			// returned true.
			return qIntents.poll();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		synchronized (sLock) {
			mLastStartId = startId;
			// If a thread is already running, it picks up intents queued meanwhile, because it has
			// not yet seen an empty queue.
			if (!sThreadRunning) {
				sThreadRunning = true;
				context = this.getApplicationContext();

				new Thread(this).start();
			}
		}
	}

	@Override
	public void run() {

		while (hasMoreUpdates()) {
			Intent currIntent = getNextUpdate();

			handleIntent(currIntent);
		}

		synchronized (sLock) {
			// hasMoreUpdates cleared the flag; if it is set again, onStart has started a new worker,
			// which stops the service when it is done. A later onStart starts it again.
			if (!sThreadRunning) {
				stopSelf(mLastStartId);
			}
		}
	}

	private void handleIntent(Intent currIntent) {

		String action = currIntent.getAction();

		// Actions are checked independently; an intent matching none of them is dropped.
		if (action.equals(ACTION_WIDGET_CLICK)) {
			handleWidgetClick(context, currIntent);
		}

		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			handleConnectivityChange(context, currIntent);
		}

		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

			Log.d(TAG, "APPWIDGET_UPDATE");

			int[] appWidgetIds = currIntent.getExtras().getIntArray(
					AppWidgetManager.EXTRA_APPWIDGET_IDS);

			// Update broadcasts without widget IDs are ignored.
			if (appWidgetIds == null) {
				return;
			}
			for (int appWidgetId : appWidgetIds) {
				Log.d(TAG, "appWidgetId : " + appWidgetId);
				updateWidget(appWidgetId);
			}
		}
	}

	private void updateWidget(int appWidgetId) {

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(this);
		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.mds_switch_widget_layout);

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// The icon shows the mobile network state, whichever network is active; a device without
		// a mobile network shows it off.
		setWidgetIconState(context, remoteView,
				mobile == null ? NetworkInfo.State.DISCONNECTED : mobile.getState());
		addPendingIntents(context, remoteView);
		
		appWidgetManager.updateAppWidget(appWidgetId, remoteView);
	}

	
	private void handleWidgetClick(Context context, Intent intent) {

		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ani = cManager.getActiveNetworkInfo();

		if (null == ani) {
			// No active network: try to turn mobile data on
			showToast(context.getString(R.string.enablingMobileData));
			enableMobileData(context);
		} else {
			// Only an active mobile connection is turned off. On Wi-Fi or WiMAX the user is just
			// told another network is in use, and other types do nothing.
			switch (ani.getType()) {

			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				showToast(context.getString(R.string.disablingMobileData));
				disableMobileData(context);
				break;
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_WIMAX:
				showToast(context.getString(R.string.OthDataNetwork));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Toggles state of Mobile Data indicator.
	 * 
	 * @param context
	 *            Application context.
	 * @param intent
	 *            Connectivity changed intent.
	 */
	private void handleConnectivityChange(Context context, Intent intent) {

		// Extract the network info object
		NetworkInfo networkInfo = intent
				.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.mds_switch_widget_layout);

		// Any non-mobile network shows the switch as off.
		if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			setWidgetIconState(context, remoteView, networkInfo.getState());

		} else {
			setWidgetIconState(context, remoteView,
					NetworkInfo.State.DISCONNECTED);

		}

		// updateAppWidget replaces the whole view, so the click intent must be attached again on
		// every update.
		addPendingIntents(context, remoteView);

		// Updates every MDSSwitchWidget instance at once, unlike updateWidget, which updates a
		// single ID.
		ComponentName cn = new ComponentName(context, MDSSwitchWidget.class);
		AppWidgetManager.getInstance(context).updateAppWidget(cn, remoteView);
	}

	private void setWidgetIconState(Context context, RemoteViews remoteView,
			NetworkInfo.State state) {
		switch (state) {
		case CONNECTED:
			// change to ON state
			remoteView.setImageViewResource(R.id.mdsSwitchWidgetButton,
					R.drawable.mds_on);
			break;
		case DISCONNECTED:
			// change to OFF state
			remoteView.setImageViewResource(R.id.mdsSwitchWidgetButton,
					R.drawable.mds_off);
			break;
		case CONNECTING:
			// change to changing state
			remoteView.setImageViewResource(R.id.mdsSwitchWidgetButton,
					R.drawable.mds_changing);
			break;
		case DISCONNECTING:
			// change to changing state
			remoteView.setImageViewResource(R.id.mdsSwitchWidgetButton,
					R.drawable.mds_changing);
			break;
		// Other states leave the icon as the layout defines it.
		default:
			// Do nothing
		}
	}

	/**
	 * Allows access to the iTelephony Interface.
	 *
	 * @param context
	 *            The current application context.
	 * @return An iTelephony interface reference.
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	protected static Object getITelephony(Context context)
			throws SecurityException, NoSuchMethodException,
			IllegalArgumentException, InvocationTargetException,
			IllegalAccessException {

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getITelephony is not public, so it is looked up by name and made accessible.
		// NoSuchMethodException is thrown where it does not exist.
		Method getITelephonyMethod = tm.getClass().getDeclaredMethod(
				"getITelephony");

		if (!getITelephonyMethod.isAccessible()) {
			getITelephonyMethod.setAccessible(true);
		}

		return getITelephonyMethod.invoke(tm);
	}

	/**
	 * Enables mobile data connectivity
	 * 
	 * @param context
	 */
	private void enableMobileData(Context context) {

		// Any reflection failure is reported with a toast instead of being thrown.
		try {
			Object iTelephony = getITelephony(context);
			Method action = iTelephony.getClass().getMethod(
					"enableDataConnectivity");
			action.invoke(iTelephony);

		} catch (Exception e) {
			showToast(context.getString(R.string.errEnMDN));
			Log.e(TAG, "enableMobileData : Cannot toggle mobile data state", e);
		}

	}

	/**
	 * Disables mobile data connectivity
	 * 
	 * @param context
	 */
	private void disableMobileData(Context context) {

		try {
			Object iTelephony = getITelephony(context);
			Method action = iTelephony.getClass().getMethod(
					"disableDataConnectivity");
			action.invoke(iTelephony);
		} catch (Exception e) {
			showToast(context.getString(R.string.errDisMDN));
			Log.e(TAG, "disableMobileData : Cannot toggle mobile data state", e);
		}
	}

	/**
	 * Associates the click pending intent with the widget button.
	 * 
	 * @param context
	 * @param remoteView
	 */
	private void addPendingIntents(Context context, RemoteViews remoteView) {
		Intent active = new Intent(context, MDSSwitchWidget.class);
		active.setAction(ACTION_WIDGET_CLICK);
		// Request code 0 and flags 0 yield the same PendingIntent for every widget and every
		// update.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context,
				0, active, 0);
		remoteView.setOnClickPendingIntent(R.id.mdsSwitchWidgetButton,
				actionPendingIntent);
	}
	
	/**
	 * Called from the worker thread, so the toast is posted to the main thread.
	 */
	private void showToast(final CharSequence msg){
		mHandler.post(new Runnable(){
			public void run(){
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
