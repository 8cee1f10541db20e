/*
 * Drives a home-screen widget that shows one feed item's image at a time, from four category
 * lists. Each start restores the lists, the last fetch time and the position from default
 * SharedPreferences. It then wires the widget's buttons to broadcasts, applies the requested
 * action to the position with wrap-around, and saves the result. With a network, FeedLoadTask
 * refetches or reuses the cache in the background and then calls updateWidgets; without one,
 * updateWidgets runs at once. updateWidgets pushes the views, starts the thumbnail load and stops
 * the service.
 */
package com.nordezo.frontpageslib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordezo.lasportadas.R;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class UpdateWidgetService extends Service {

    /**
     * Index into categoryItems[currentCategory]. onStart sets it before any other method reads it.
     */
    public int currentItem = -1;
    public int currentCategory = 0;
    private Context context;
    /**
     * Time in ms of the last successful download. 0 means none yet.
     */
    private Long lastTimestamp = 0L;
    /**
     * Four lists of FeedItem, indexed by the category numbers 0 to 3 that the category buttons
     * select.
     */
    private ArrayList[] categoryItems;

    public UpdateWidgetService() {
        super();
    }

    protected void updateWidgets(RemoteViews remoteViews, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // The array is null until onStart has filled it.
        if (categoryItems == null)
            return;

        if (AppConfig.selectedEdition == 3)
            currentCategory = 1;

        // If all four lists are empty, the views go out with their buttons but no image.
        int totalSize = 0;
        for (int i = 0; i < 4; i++) {
            if (categoryItems[i] != null)
                totalSize +=  categoryItems[i].size();
        }
        if (totalSize == 0) {
            Log.w("frontpages", "No data");
            for (int widgetId : appWidgetIds) {
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
            stopSelf();
            return;
        }

        // When the position is past the end of the current list, the views likewise go out without
        // an image.
        if (currentItem >= categoryItems[currentCategory].size()) {
            for (int widgetId : appWidgetIds) {
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
            stopSelf();
            return;
        }

        //Get each current article
        FeedItem currentFeedItem = (FeedItem) categoryItems[currentCategory].get(currentItem);
        String url = currentFeedItem.thumbUrl.toString();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // Each image request gets an HTTP Basic Authorization header built from the edition's
        // flavorIds and apiTokens entries joined by ":". NO_WRAP keeps the Base64 text free of
        // line breaks, which a header value cannot contain.
        mOkHttpClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                String credential = Base64.encodeToString((AppConfig.flavorIds[AppConfig.selectedEdition]+":"+AppConfig.apiTokens[AppConfig.selectedEdition]).getBytes(), Base64.NO_WRAP);
                Request request = chain.request().newBuilder()
                        .addHeader("Authorization", "Basic " + credential).build();
                return chain.proceed(request);
            }
        });
        // Picasso is built on each call around this client, so every image load carries the
        // header.
        Picasso picasso = new Picasso.Builder(context).downloader(new OkHttpDownloader(mOkHttpClient)).build();

        for (int widgetId : appWidgetIds) {
            // Picasso fetches the image asynchronously and applies it to all appWidgetIds when it
            // arrives. The update below pushes the buttons immediately.
            picasso.load(url).into(remoteViews, R.id.widget_image, appWidgetIds);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
        stopSelf();
    }

    /**
     * Each button gets a broadcast to FrontpagesWidgetProvider carrying its action and the widget
     * ids. All use request code 0, but because the actions differ the system keeps separate
     * PendingIntents. FLAG_UPDATE_CURRENT refreshes the ids in an existing one.
     */
    private void setButtonIntent(Context context, int[] widgetIds, RemoteViews remoteViews, String action, int actionId) {
        Intent buttonIntent = new Intent(context, FrontpagesWidgetProvider.class);
        buttonIntent.setAction(action);
        buttonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(actionId, buttonPendingIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service works only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O a notification needs a channel. This one has low importance with sound
        // and vibration off, and startForeground shows the notification under id 10 while the
        // service runs in the foreground.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            CharSequence name = "Εορτολόγιο Notification Widget";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelId = "frontpagesNotificationWidget";
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            mChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            mNM.createNotificationChannel(mChannel);

            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Frontpages widget updating")
                    .setSound(null)
                    .setAutoCancel(true).build();
            startForeground(10, notification);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Gson gson;
        gson = new Gson();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the state that saveCache and this method write. Each value defaults to 0 when
        // absent.
        lastTimestamp = sp.getLong("lastTimestamp", 0L);
        currentItem = sp.getInt("currentItem", 0);
        currentCategory = sp.getInt("currentCategory", 0);
        categoryItems = new ArrayList[4];
        for (int i = 0; i < 4; i++) {
            categoryItems[i] = new ArrayList();
            String json = sp.getString("category" + i, "");
            if (!json.equals("")) {
                // The TypeToken carries the element type, so Gson builds FeedItem objects. An
                // empty stored string leaves the category as an empty list.
                Type listType = new TypeToken<ArrayList<FeedItem>>() {
                }.getType();
                categoryItems[i] = gson.fromJson(json, listType);
            }
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // Every instance of this widget is updated with the same views.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), FrontpagesWidgetProvider.class));
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget);

        setButtonIntent(this, appWidgetIds, remoteViews, FrontpagesWidgetProvider.nextAction, R.id.widget_nextButton);
        setButtonIntent(this, appWidgetIds, remoteViews, FrontpagesWidgetProvider.prevAction, R.id.widget_prevButton);
        setButtonIntent(this, appWidgetIds, remoteViews, FrontpagesWidgetProvider.generalAction, R.id.widget_BGeneral);
        setButtonIntent(this, appWidgetIds, remoteViews, FrontpagesWidgetProvider.sportsAction, R.id.widget_BSports);
        setButtonIntent(this, appWidgetIds, remoteViews, FrontpagesWidgetProvider.financialAction, R.id.widget_BFincancial);
        setButtonIntent(this, appWidgetIds, remoteViews, FrontpagesWidgetProvider.localAction, R.id.widget_BLocal);
        setButtonIntent(this, appWidgetIds, remoteViews, FrontpagesWidgetProvider.refreshAction, R.id.widget_msg);

        // Tapping the image opens HorizontalPagerActivity with widgetAction "showItem".
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for it.
        Intent resultIntent = new Intent(this, HorizontalPagerActivity.class);
        resultIntent.putExtra("widgetAction", "showItem");
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_image, resultPendingIntent);

        //Find edition from configuration
        try {
            // The edition comes from the manifest meta-data "AppType". If the lookup fails, the
            // earlier value of selectedEdition stays.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            AppConfig.selectedEdition = ai.metaData.getInt("AppType");
        } catch (PackageManager.NameNotFoundException e) {
        }

        String action = "";
        int defaultCategory;
        // Edition 3 hides the category buttons and uses category 1 as its default.
        if (AppConfig.selectedEdition == 3) {
            remoteViews.setViewVisibility(R.id.widget_buttons, View.INVISIBLE);
            defaultCategory = 1;
        } else {
            defaultCategory = 0;
        }

        // Entries 2 to 5 of the Categories array label the four buttons, so the array needs at
        // least six entries.
        String[] categories = this.getResources().getStringArray(R.array.Categories);
        remoteViews.setTextViewText(R.id.widget_BGeneral, categories[2]);
        remoteViews.setTextViewText(R.id.widget_BSports, categories[3]);
        remoteViews.setTextViewText(R.id.widget_BFincancial, categories[4]);
        remoteViews.setTextViewText(R.id.widget_BLocal, categories[5]);

        // The system can restart a service with a null intent. action then reads "null", which
        // matches no button and falls to the last branch.
        if (intent != null)
            action = intent.getStringExtra("what");
        else
            action = "null";
        Log.w("frontpages", "what " + action);

        // Next and previous move by one within the current category, and a category button jumps
        // to that category's first item. Refresh and any other action go to the first item of the
        // default category.
        if (action.equals(FrontpagesWidgetProvider.nextAction)) {
            currentItem++;
        } else if (action.equals(FrontpagesWidgetProvider.prevAction)) {
            currentItem--;
        } else if (action.equals(FrontpagesWidgetProvider.refreshAction)) {
            currentItem = 0;
            currentCategory = defaultCategory;
        } else if (action.equals(FrontpagesWidgetProvider.generalAction)) {
            currentItem = 0;
            currentCategory = 0;
        } else if (action.equals(FrontpagesWidgetProvider.sportsAction)) {
            currentItem = 0;
            currentCategory = 1;
        } else if (action.equals(FrontpagesWidgetProvider.financialAction)) {
            currentItem = 0;
            currentCategory = 2;
        } else if (action.equals(FrontpagesWidgetProvider.localAction)) {
            currentItem = 0;
            currentCategory = 3;
        } else {
            currentItem = 0;
            currentCategory = defaultCategory;
        }

        // Edition 3 stays on category 1 whatever button was pressed.
        if (AppConfig.selectedEdition == 3) {
            currentCategory = 1;
        }

        if (categoryItems != null) {
            int max = 0;
            if (categoryItems[currentCategory] != null)
                max = categoryItems[currentCategory].size();
            // Wraps around: with 5 items, -1 becomes 4 and 5 becomes 0.
            if (currentItem < 0)
                currentItem = max - 1;
            if (currentItem >= max)
                currentItem = 0;
        } else {
            currentItem = 0;
            currentCategory = defaultCategory;
        }

        // With an empty list, max is 0 and -1 stays -1 above, so this sets it to 0.
        if (currentItem < 0)
            currentItem = 0;

        // updateWidgets and saveCache use context, so it must be set before either runs.
        context = this;

        // The new position is committed before any network work, so the next press starts from it
        // even if the download fails.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("currentItem", currentItem);
        editor.putInt("currentCategory", currentCategory);
        editor.commit();

        //Load the feed from the network when connected
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            // Only the refresh action forces a download. fetchFeed does not read the "" argument.
            new FeedLoadTask(remoteViews, appWidgetIds, appWidgetManager, action.equals(FrontpagesWidgetProvider.refreshAction)).execute("");
            super.onStart(intent, startId);
        } else {
            updateWidgets(remoteViews, appWidgetManager, appWidgetIds);
            Log.w("frontpages", "No internet connection");
        }
    }

    /**
     * fetchFeed runs off the main thread and rewrites the service's categoryItems, position and
     * lastTimestamp. onPostExecute then runs on the main thread and draws from them. The returned
     * list is always null and is ignored.
     */
    private class FeedLoadTask extends AsyncTask<String, Void, List<FeedItem>> {
        private RemoteViews remoteViews;
        private int[] appWidgetIds;
        private AppWidgetManager appWidgetManager;
        boolean forceRefresh;

        public FeedLoadTask(RemoteViews remoteViews, int[] appWidgetIds, AppWidgetManager appWidgetManager, boolean forceRefresh) {
            super();
            this.remoteViews = remoteViews;
            this.appWidgetIds = appWidgetIds;
            this.appWidgetManager = appWidgetManager;
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected List<FeedItem> doInBackground(final String... params) {
            return fetchFeed(params);
        }

        @Override
        protected void onPostExecute(List<FeedItem> result) {
            updateWidgets(result);
        }


        protected List<FeedItem> fetchFeed(final String... params) {

            // The feed day changes at 06:00 GMT+2. At 05:30 GMT+2 on day 10, the request is for
            // day 9. The date fields come from GMT+2 too.
            Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+2"));
            Calendar adjustedCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+2"));
            //change day at 6AM GMT+2
            if (gmtCalendar.get(Calendar.HOUR_OF_DAY)<6) {
                adjustedCal.add(Calendar.DATE, -1);
            }

            int year = adjustedCal.get(Calendar.YEAR);
            int month = adjustedCal.get(Calendar.MONTH);
            int day = adjustedCal.get(Calendar.DAY_OF_MONTH);

            // The last fetch's feed day, by the same rule.
            Calendar lastCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+2"));
            // With lastTimestamp 0, the epoch falls at 02:00 GMT+2, before 06:00, so lastDay is
            // 31. On a 31st the day check matches, but the 5-minute rule still forces the first
            // download.
            lastCal.setTimeInMillis(lastTimestamp);
            if (lastCal.get(Calendar.HOUR_OF_DAY) < 6)
                lastCal.add(Calendar.DATE, -1);
            int lastDay = lastCal.get(Calendar.DAY_OF_MONTH);

            Long currentTimestamp = System.currentTimeMillis();
            // Refetches when forced, when there is no data, when the feed day of month differs from
            // that of the last fetch, or when more than 300000 ms (5 minutes) have passed.
            if (forceRefresh || categoryItems == null || lastDay != day || currentTimestamp - lastTimestamp > 5 * 60 * 1000) {
                // A new feed day returns the widget to the first item of category 0.
                if (lastDay != day) {
                    currentItem = 0;
                    currentCategory = 0;
                }
                List<FeedItem> result;
                FeedDownloader downloader = new FeedDownloader(year, month, day, AppConfig.flavorIds[AppConfig.selectedEdition], AppConfig.apiTokens[AppConfig.selectedEdition], AppConfig.listXmlUrls[AppConfig.selectedEdition]);
                result = downloader.download(-1);
                // A failed download (null or empty) keeps the cached lists and the last timestamp,
                // so the next start tries again.
                if (result == null || result.isEmpty()) {
                    saveCache();
                    return null;
                }
                // The download is split by each item's category field. An item with category 5 or
                // -1 is dropped.
                categoryItems = new ArrayList[4];
                for (int i = 0; i < 4; i++) {
                    categoryItems[i] = new ArrayList();
                }
                for (int i = 0; i < result.size(); i++) {
                    int category = result.get(i).category;
                    if (category >= 0 && category <= 3)
                        categoryItems[category].add(result.get(i));
                }
                // lastTimestamp moves only after a successful download, so the 5-minute rule
                // counts from the last success.
                lastTimestamp = currentTimestamp;
                saveCache();
                Log.d("frontpages", "Downloaded xml");
            } else {
                // A cache hit still saves, which stores the position that onStart chose.
                saveCache();
                Log.d("frontpages", "Got xml from cache");
            }

            return null;
        }

        /**
         * Saves each category as JSON under "category0".."category3", the keys onStart reads back,
         * with the position, which a new day resets.
         */
        private void saveCache() {
            //Store the arrayList, the timestamp and the position to preferences
            Gson gson = new Gson();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putLong("lastTimestamp", lastTimestamp);
            editor.putInt("currentItem", currentItem);
            editor.putInt("currentCategory", currentCategory);
            for (int i = 0; i < 4; i++) {
                editor.putString("category" + i, gson.toJson(categoryItems[i]));
            }
            editor.commit();
        }

        protected void updateWidgets(List<FeedItem> result) {
            // UpdateWidgetService.this is required. An unqualified call would resolve by name to
            // this one-argument method and fail to match the three arguments.
            UpdateWidgetService.this.updateWidgets(remoteViews, appWidgetManager, appWidgetIds);
        }

    }
}
