/*
 * Tests the home screen widget provider, its update service and the connection monitor, with the
 * widget manager, alarms and connectivity faked by Robolectric. Each test starts a local news
 * server, then may publish today's list, cache lists in the default preferences or cut the
 * network. It then runs UpdateWidgetService with a "what" action. Results are read back from
 * preferences ("currentCategory", "currentItem", the cached "categoryN" JSON and "lastTimestamp")
 * and from the widget's rendered views. AppConfig holds static state that tests change, so
 * tearDown puts the selected edition back.
 */
package com.nordezo.frontpageslib;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nordezo.lasportadas.R;
import com.sun.net.httpserver.HttpServer;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private NewsServer server;
    private MyApp app;
    private AppWidgetManager manager;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        app = (MyApp) RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        server.stop();
        // selectedEdition is static and the edition-three test sets it to 3, so it is restored for
        // the tests that follow.
        AppConfig.selectedEdition = 2;
    }

    private void offline() {
        // A null active network is how the app is made to see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Caches lists of the given sizes for categories 0 to 3, their thumbnails at the address. */
    private void cache(String thumbnails, int... sizes) throws Exception {
        // lastTimestamp is set to now so the cache counts as fresh; tests needing an old cache
        // overwrite it afterwards.
        SharedPreferences.Editor editor = prefs.edit().putLong("lastTimestamp", System.currentTimeMillis());
        // sizes needs at least four entries, and category c gets sizes[c] items titled "Cached
        // c.i". For example, sizes 3,2,1,0 give items 0.0 to 0.2, then 1.0, 1.1 and 2.0, and leave
        // category 3 empty.
        for (int category = 0; category < 4; category++) {
            List<FeedItem> items = new ArrayList<>();
            for (int i = 0; i < sizes[category]; i++) {
                FeedItem item = new FeedItem();
                item.title = "Cached " + category + "." + i;
                item.category = category;
                // Every item uses the same image path, so only the given address decides where
                // thumbnails are fetched.
                item.thumbUrl = new URL(thumbnails + "/img/gets/page01.png");
                items.add(item);
            }
            editor.putString("category" + category, new Gson().toJson(items));
        }
        // commit writes synchronously, so the service started next reads this cache.
        editor.commit();
    }

    private Intent startService(String what) {
        Intent intent = new Intent(app, UpdateWidgetService.class).putExtra("what", what);
        // Runs create and one onStartCommand on the test thread, with flags 0 and start id 1.
        Robolectric.buildService(UpdateWidgetService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    private String position() {
        // Missing keys read as -1, so "-1.-1" means no position was saved.
        return prefs.getInt("currentCategory", -1) + "." + prefs.getInt("currentItem", -1);
    }

    @Test
    public void addedWidgetShowsTheDaysFirstFrontPageAndItsButtonsReachTheService() throws Exception {
        server.publish(LocalServer.date(app.year, app.month, app.day));
        // Creating the widget runs the provider's update, which starts the service with "auto" and
        // schedules the alarm checked below.
        int id = shadowOf(manager).createWidget(FrontpagesWidgetProvider.class, R.layout.widget);

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("auto", start.getStringExtra("what"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger time, read in the default time zone, must fall at 9:15 and repeat every day.
        assertEquals("9:15", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // The started intent is only recorded, so the test runs the service with it itself.
        Robolectric.buildService(UpdateWidgetService.class, start).create().startCommand(0, 1);
        // The test polls until the widget image holds a drawable, taking that as the end of the
        // update.
        LocalServer.waitFor(() -> ((ImageView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_image)).getDrawable() != null);
        assertTrue(prefs.getString("category0", "").contains("El Diario"));
        View widget = shadowOf(manager).getViewFor(id);
        String[] buttons = {"General", "Sports", "Financial", "Local"};
        int[] ids = {R.id.widget_BGeneral, R.id.widget_BSports, R.id.widget_BFincancial, R.id.widget_BLocal};
        for (int i = 0; i < ids.length; i++)
            assertEquals(buttons[i], ((TextView) widget.findViewById(ids[i])).getText().toString());

        widget.findViewById(R.id.widget_image).performClick();
        assertEquals("showItem", shadowOf(app).getNextStartedActivity().getStringExtra("widgetAction"));
        // The next button maps to nextAction and the message view to refreshAction; each service
        // start is polled for before it is read.
        int[] buttonIds = {R.id.widget_nextButton, R.id.widget_msg};
        String[] actions = {FrontpagesWidgetProvider.nextAction, FrontpagesWidgetProvider.refreshAction};
        for (int i = 0; i < buttonIds.length; i++) {
            widget.findViewById(buttonIds[i]).performClick();
            LocalServer.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            assertEquals(actions[i], shadowOf(app).getNextStartedService().getStringExtra("what"));
        }
    }

    @Test
    public void buttonsStepAndWrapThroughTheCategoriesOffline() throws Exception {
        offline();
        cache("http://127.0.0.1:1", 3, 2, 1, 0);

        String[] actions = {"ActionReceiveGeneral", "ActionReceivePrev", "ActionReceiverNext", "ActionReceiverNext",
                "ActionReceiveSports", "ActionReceivePrev", "ActionReceiveFinancial", "ActionReceiveLocal", "ActionReceiveRefresh"};
        // Trace with list sizes 3,2,1,0. General gives 0.0; Prev wraps to 0.2; Next wraps to 0.0,
        // then moves to 0.1. Sports gives 1.0 and Prev wraps to 1.1. Financial gives 2.0, and
        // Local gives 3.0 though category 3 is empty. Refresh returns to 0.0.
        String[] positions = {"0.0", "0.2", "0.0", "0.1", "1.0", "1.1", "2.0", "3.0", "0.0"};
        for (int i = 0; i < actions.length; i++) {
            startService(actions[i]);
            // The action name is the failure message, so a failing step names itself.
            assertEquals(actions[i], positions[i], position());
        }
    }

    @Test
    public void cachedListIsShownOfflineWithTheEditionsCredentials() throws Exception {
        List<String> authorizations = new ArrayList<>();
        // Read relative to the working directory.
        byte[] png = Files.readAllBytes(new File("stubs/server/data/img/page01.png").toPath());
        // Port 0 lets the system pick a free port, read back when the cache is written.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            // Each request's Authorization header is recorded, or null when it is absent.
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        // The widget is created before going offline, so only the service run below sees no
        // network.
        int id = shadowOf(manager).createWidget(FrontpagesWidgetProvider.class, R.layout.widget);
        offline();
        cache("http://127.0.0.1:" + images.getAddress().getPort(), 1, 0, 0, 0);

        startService("ActionReceiveGeneral");
        LocalServer.waitFor(() -> ((ImageView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_image)).getDrawable() != null);
        images.stop(0);

        // Only the first image request is checked, against a fixed Basic value.
        assertEquals("Basic Y2xpZW50X3RocmVlOllPVVJfQVBJX1RPS0VOXzI=", authorizations.get(0));
    }

    @Test
    public void refreshDownloadsTheListEvenWhenTheCacheIsFresh() throws Exception {
        server.publish(LocalServer.date(app.year, app.month, app.day));
        // A fresh one-item cache that refresh must still replace with the server's list.
        cache("http://127.0.0.1:1", 1, 0, 0, 0);

        startService(FrontpagesWidgetProvider.refreshAction);
        LocalServer.waitFor(() -> prefs.getString("category0", "").contains("El Diario"));
        // After the download the position is the first item of category 0.
        assertEquals("0.0", position());
    }

    @Test
    public void aNewDaysResetIsThePositionThatIsKept() throws Exception {
        server.publish(LocalServer.date(app.year, app.month, app.day));
        cache("http://127.0.0.1:1", 1, 3, 0, 0);
        // A timestamp one day back makes the cache old, with the saved position at 1.1.
        prefs.edit().putLong("lastTimestamp", System.currentTimeMillis() - 24 * 3600000L)
                .putInt("currentCategory", 1).putInt("currentItem", 1).commit();

        startService(FrontpagesWidgetProvider.nextAction);
        // On the old cache, next downloads and resets to 0.0 instead of stepping from 1.1; the
        // following next steps from that reset to 0.1.
        LocalServer.waitFor(() -> prefs.getString("category0", "").contains("El Diario"));
        assertEquals("0.0", position());
        startService(FrontpagesWidgetProvider.nextAction);
        assertEquals("0.1", position());
    }

    @Test
    public void aFailedDownloadKeepsTheCachedListAndTriesAgain() throws Exception {
        int id = shadowOf(manager).createWidget(FrontpagesWidgetProvider.class, R.layout.widget);
        // Thumbnails come from the news server, so the image still loads while only the list
        // download fails.
        cache(server.base(), 1, 0, 0, 0);
        // A zero timestamp makes the cache old enough to force a download.
        prefs.edit().putLong("lastTimestamp", 0L).commit();
        // The list address at index 2 is pointed at port 1 on the loopback, where the download
        // fails.
        AppConfig.listXmlUrls[2] = "http://127.0.0.1:1/";

        startService(FrontpagesWidgetProvider.generalAction);
        LocalServer.waitFor(() -> ((ImageView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_image)).getDrawable() != null);
        // The cached list stays, and lastTimestamp stays 0, so the next run downloads again.
        assertTrue(prefs.getString("category0", "").contains("Cached 0.0"));
        assertEquals(0L, prefs.getLong("lastTimestamp", -1));
    }

    @Test
    public void editionThreeShowsSportsOnlyWithoutButtons() throws Exception {
        // Both the manifest meta-data AppType and AppConfig.selectedEdition are set to 3.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putInt("AppType", 3);
        AppConfig.selectedEdition = 3;
        int id = shadowOf(manager).createWidget(FrontpagesWidgetProvider.class, R.layout.widget);
        offline();
        cache("http://127.0.0.1:1", 2, 2, 0, 0);

        startService("ActionReceiveGeneral");
        // Though General was asked for, edition three lands on category 1, item 0, and the button
        // row is hidden.
        assertEquals("1.0", position());
        assertEquals(View.INVISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.widget_buttons).getVisibility());
    }

    @Test
    public void connectionMonitorWaitsOfflineThenRefreshesTheWidgets() throws Exception {
        offline();
        int id = shadowOf(manager).createWidget(FrontpagesWidgetProvider.class, R.layout.widget);
        ComponentName monitor = new ComponentName(app, ConnectionMonitor.class);
        PackageManager pm = app.getPackageManager();
        // Creating a widget while offline leaves ConnectionMonitor enabled; clearing the started
        // services leaves only the start checked at the end.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(monitor));
        shadowOf(app).clearStartedServices();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected Wi-Fi is what the monitor finds when the connectivity broadcast arrives.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new ConnectionMonitor().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // Once online, the monitor disables itself and broadcasts a widget update carrying the id
        // of each widget, here only the one created.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(monitor));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent update = broadcasts.get(broadcasts.size() - 1);
        assertArrayEquals(new int[]{id}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        // Handed to the provider, that broadcast starts the service with "auto", as creating a
        // widget does.
        new FrontpagesWidgetProvider().onReceive(app, update);
        assertEquals("auto", shadowOf(app).getNextStartedService().getStringExtra("what"));
    }
}
