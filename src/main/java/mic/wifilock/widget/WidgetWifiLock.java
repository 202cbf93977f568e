/*
 * Hands every widget update to WidgetWifiService by starting it. appWidgetIds is not used, so one
 * service start covers all placed widgets.
 */
package mic.wifilock.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import mic.wifilock.service.WidgetWifiService;

/** The home-screen widget; WidgetWifiService draws it and keeps it current. */
public class WidgetWifiLock extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, WidgetWifiService.class));
	}
}
