/*
 * Routes each broadcast, after the base AppWidgetProvider handling, to
 * MDSWidgetUpdateService.handleOnReceive and then starts MDSWidgetUpdateService with an explicit
 * intent.
 */
package com.solderex.mdsswitch;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

	public class MDSSwitchWidget extends AppWidgetProvider {

		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(context, intent);
			//On reception, it puts the received msg in queue and starts the update service
			
			MDSWidgetUpdateService.handleOnReceive(intent);

			Intent wi = new Intent(context, MDSWidgetUpdateService.class);
			context.startService(wi);
		}

	}
