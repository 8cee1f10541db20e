/*
 * Application that starts Crashlytics reporting on creation, works out the current edition day,
 * and keeps one analytics Tracker per TrackerName.
 */
package com.nordezo.frontpageslib;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import io.fabric.sdk.android.Fabric;

public class MyApp extends Application {
	int day, month, year;

	public enum TrackerName {APP_TRACKER};
	HashMap<TrackerName, Tracker> trackers = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());
	}

	List<FeedItem> articles;

	public MyApp() {
		super();
		// Example: at 03:30 GMT+2 on the 5th the hour is below 6, so day becomes 4; at 07:00 it
		// stays 5. month is zero-based, as Calendar returns it.
		Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT+2" ) );
		Calendar now = Calendar.getInstance( TimeZone.getTimeZone( "GMT+2" ) );
		// The "day number" starts at 6:00 (GMT+2), so we have to decrement it if it's earlier than that
		if (calendar.get(Calendar.HOUR_OF_DAY) < 6 ) {
			now.add(Calendar.DAY_OF_YEAR, -1);
		}
		year = now.get(Calendar.YEAR);
		month = now.get(Calendar.MONTH);
		day = now.get(Calendar.DATE);
	}

	/**
	 * The edition's analytics id is read only when a tracker is first created, so later changes to
	 * selectedEdition do not affect a cached tracker. synchronized keeps concurrent callers from
	 * creating two trackers.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		// Each tracker is created only once
		if (!trackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker(AppConfig.analyticsIds[AppConfig.selectedEdition]);

			trackers.put(trackerId, t);

		}
		return trackers.get(trackerId);
	}

}
