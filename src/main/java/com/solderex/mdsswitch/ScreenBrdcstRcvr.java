/*
 * Hands each received broadcast to MDSAdvWidgetUpdateService.handleOnReceive, then starts that
 * service.
 */
package com.solderex.mdsswitch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenBrdcstRcvr extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		MDSAdvWidgetUpdateService.handleOnReceive(intent);
        // Started only after the hand-off, so the service starts with the intent already passed to
        // it.
        context.startService(new Intent(context, MDSAdvWidgetUpdateService.class));

	}
}
