/*
 * Waits for connectivity on behalf of the widget. Once the active network is connected, the
 * receiver switches itself off and asks FrontpagesWidgetProvider to update every placed widget.
 * FrontpagesWidgetProvider enables it when an automatic refresh finds no connection, so it
 * receives broadcasts only between those two moments.
 */
package com.nordezo.frontpageslib;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.nordezo.lasportadas.R;

public class ConnectionMonitor extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A network that is only connecting does not count here, so the receiver stays enabled
		// until the link is fully up.
		if ((info != null) && info.isConnected()) {
			 // Internet is in the house. We can disable the receiver
			ComponentName receiver = new ComponentName(context, ConnectionMonitor.class);
			PackageManager pm = context.getPackageManager();

			pm.setComponentEnabledSetting(receiver,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			Log.d("frontpages", "Internet is in the house!");
			// Refresh the widget
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			Intent updateIntent = new Intent(context, FrontpagesWidgetProvider.class);
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			// The update broadcast carries the ids of all placed widgets, and the provider's
			// default dispatch hands them to onUpdate.
			int[] allWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, FrontpagesWidgetProvider.class));
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

			context.sendBroadcast(updateIntent);
			
		}
	}

}
