/*
 * Hands every broadcast to MDSAdvWidgetUpdateService's queue after the base class's own dispatch,
 * then starts that service so its worker thread processes the broadcast.
 */
package com.solderex.mdsswitch;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class MDSSwitchAdvWidget extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		MDSAdvWidgetUpdateService.handleOnReceive(intent);

		Intent wi = new Intent(context, MDSAdvWidgetUpdateService.class);
		context.startService(wi);
	}

}
