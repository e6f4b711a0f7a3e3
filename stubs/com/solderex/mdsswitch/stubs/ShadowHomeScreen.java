/*
 * Stand-in for the home screen's widget service, not part of the widgets. Robolectric applies
 * updateAppWidget(int, RemoteViews) to a placed widget but drops updateAppWidget(ComponentName,
 * RemoteViews); this applies those views to every widget placed for that provider.
 */
package com.solderex.mdsswitch.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowHomeScreen extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		for (int appWidgetId : getAppWidgetIds(provider)) {
			updateAppWidget(appWidgetId, views);
		}
	}
}
