/*
 * Drives the home-screen widget. Button actions, the daily alarm and system update broadcasts all
 * end in refreshWidgets, which passes the widget ids and a reason string to UpdateWidgetService.
 * An automatic refresh made without connectivity also enables ConnectionMonitor, whose later
 * broadcast comes back here through onUpdate. onUpdate also schedules a repeating daily alarm that
 * returns with the "alarm" action.
 */
package com.nordezo.frontpageslib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class FrontpagesWidgetProvider extends AppWidgetProvider {
    /**
     * These action strings are matched exactly in onReceive and are passed on unchanged as the
     * service's "what" extra.
     */
    public static String nextAction = "ActionReceiverNext";
	public static String prevAction = "ActionReceivePrev";
	public static String generalAction = "ActionReceiveGeneral";
	public static String sportsAction = "ActionReceiveSports";
	public static String financialAction = "ActionReceiveFinancial";
	public static String localAction = "ActionReceiveLocal";
	public static String refreshAction = "ActionReceiveRefresh";
	private PendingIntent pendingIntent = null;
	
	/**
	 * what is the reason for the refresh. Only "auto" and "alarm" trigger the connectivity check,
	 * so button actions never enable the monitor.
	 */
	private void refreshWidgets(Context context, AppWidgetManager appWidgetManager, String what) {

		if ( what.equals("auto") || what.equals("alarm")) {
			// This is an automatic update. Let's check whether we have a connection.
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			// Connecting counts as online here, unlike in ConnectionMonitor. The service below is
			// started whether or not the monitor was enabled.
			if (!((info != null) && info.isConnectedOrConnecting())) {

				// Not in the house. We can enable the receiver so it will refresh the widget
				// when the connection comes up again.
				Log.d("frontpages", "Waiting for Internet connection");
				ComponentName receiver = new ComponentName(context,
						ConnectionMonitor.class);
				PackageManager pm = context.getPackageManager();

				pm.setComponentEnabledSetting(receiver,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
			}
		}
		// Getting all widget ids of this provider
		int[] allWidgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(context, FrontpagesWidgetProvider.class));
		ApplicationInfo ai;
		try {
			ai = context
					.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// The edition comes from the AppType meta-data entry; if the package lookup fails,
			// selectedEdition keeps its earlier value. onUpdate relies on this running first,
			// because it uses the edition as the alarm's request code.
			AppConfig.selectedEdition = ai.metaData.getInt("AppType");					
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// Build the intent to call the service
		Intent intent = new Intent(context.getApplicationContext(),
				UpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		intent.putExtra("what", what);

		// Update the widgets via the service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
			context.startForegroundService(intent);
		}
		else {
			context.startService(intent);	
		}
		
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.w("frontpages", "onUpdate method called");

		refreshWidgets(context, appWidgetManager, "auto");
		// Register the next update to be at 9:15
		
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Calendar updateTime = Calendar.getInstance();
		updateTime.set(Calendar.HOUR_OF_DAY, 9);
		updateTime.set(Calendar.MINUTE, 15);
		updateTime.set(Calendar.SECOND, 0);
		updateTime.set(Calendar.MILLISECOND, 0);
		// Example: at 10:00, today's 9:15 has already passed, so the first trigger moves to 9:15
		// tomorrow; at 8:00 it fires today.
		if (updateTime.getTimeInMillis() < System.currentTimeMillis() ) {
			updateTime.add(Calendar.DATE, 1);
		}
		Intent intentUpdate = new Intent(context, FrontpagesWidgetProvider.class);
		intentUpdate.setAction("alarm");
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
		// intent before this one is created.
		if (pendingIntent == null) {
			pendingIntent = PendingIntent.getBroadcast(context, AppConfig.selectedEdition, intentUpdate,
				PendingIntent.FLAG_CANCEL_CURRENT);
		}
		// RTC uses wall-clock time and does not wake a sleeping device; after the first trigger
		// the alarm repeats every INTERVAL_DAY.
		mgr.setRepeating(AlarmManager.RTC, updateTime.getTime().getTime(), AlarmManager.INTERVAL_DAY , pendingIntent);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		Log.i("frontpages", "onReceive " + action); 
		// Widget button actions and the alarm go straight to refreshWidgets, with the action as
		// the reason. Everything else, including the system update broadcast, goes to the
		// superclass, which calls onUpdate.
		if(   (action.equals(nextAction)) ||
			  (action.equals(prevAction)) ||
			  (action.equals(generalAction)) ||
			  (action.equals(sportsAction)) ||
			  (action.equals(financialAction)) ||
			  (action.equals(localAction)) ||
			  (action.equals(refreshAction)) ||
			  (action.equals("alarm") )) {			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			refreshWidgets(context, appWidgetManager, action);
		}
		else {
			super.onReceive(context, intent);
		}
		
	}

}
