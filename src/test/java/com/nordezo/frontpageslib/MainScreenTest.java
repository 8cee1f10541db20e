package com.nordezo.frontpageslib;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordezo.lasportadas.R;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private NewsServer server;
    private MyApp app;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        app = (MyApp) RuntimeEnvironment.getApplication();
        Calendar today = Calendar.getInstance();
        app.year = today.get(Calendar.YEAR);
        app.month = today.get(Calendar.MONTH);
        app.day = today.get(Calendar.DAY_OF_MONTH);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -days);
        return LocalServer.date(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    private void publishDaysAgo(int days) throws Exception {
        server.publish(daysAgo(days));
    }

    private HorizontalPagerActivity launch() throws Exception {
        HorizontalPagerActivity activity = Robolectric.buildActivity(HorizontalPagerActivity.class).setup().get();
        LocalServer.waitFor(() -> activity.categoryItems != null);
        return activity;
    }

    private static TextView message(HorizontalPagerActivity activity, int page) throws Exception {
        return LocalServer.page(activity, page).findViewById(R.id.message);
    }

    @Test
    public void showsTodaysFrontPagesByCategoryAndOpensASite() throws Exception {
        // Site three has neither icon nor address.
        LocalServer.publish(daysAgo(0), " iconUrl=\"[^\"]*site3.png\" appUrl=\"[^\"]*\"", "");
        HorizontalPagerActivity activity = launch();

        int[] counts = {0, 3, 6, 4, 1, 1};
        for (int page = 1; page < counts.length; page++) {
            GridView grid = LocalServer.page(activity, page).findViewById(R.id.gridview);
            assertEquals(counts[page], grid.getAdapter().getCount());
            assertEquals(View.GONE, message(activity, page).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.sticker).getVisibility());
        GridView local = LocalServer.page(activity, 5).findViewById(R.id.gridview);
        View thumbnail = local.getAdapter().getView(0, null, local);
        assertEquals("Sevilla", ((TextView) thumbnail.findViewById(R.id.label)).getText().toString());

        GridView sites = LocalServer.page(activity, 1).findViewById(R.id.gridview);
        sites.performItemClick(null, 1, 1);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.base() + "/site/two", browser.getDataString());
        assertTrue(browser.getExtras().containsKey("android.support.customtabs.extra.SESSION"));

        // A row reused for site three drops site one's icon and name; a tap on it opens nothing.
        View row = sites.getAdapter().getView(0, null, sites);
        ImageView icon = row.findViewById(R.id.image);
        LocalServer.waitFor(() -> icon.getDrawable() != null);
        sites.getAdapter().getView(2, row, sites);
        assertNull(icon.getDrawable());
        assertEquals("Mercados Tres", ((TextView) row.findViewById(R.id.label)).getText().toString());
        sites.performItemClick(null, 2, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void stepsBackToADayWithTenFrontPagesAndShowsItsDate() throws Exception {
        publishDaysAgo(2);
        HorizontalPagerActivity activity = launch();

        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, -2);
        assertEquals(expected.get(Calendar.DAY_OF_MONTH), app.day);
        assertEquals(10, activity.categoryItems[0].size() + activity.categoryItems[1].size());
        TextView sticker = activity.findViewById(R.id.sticker);
        assertEquals(View.VISIBLE, sticker.getVisibility());
        assertEquals(app.day + "/" + (app.month + 1) + "/" + app.year, sticker.getText().toString());
        sticker.performClick();
        LocalServer.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("datePicker"));
    }

    @Test
    public void keepsTheDateWithItsListAndSaysSoWhenNoDayHasFrontPages() throws Exception {
        int today = app.day;
        // Thin lists: today three General papers, four days back two.
        LocalServer.publish(daysAgo(0), "(?m)^.*position=\"([4-9]|10)\".*\n", "");
        LocalServer.publish(daysAgo(4), "(?m)^.*position=\"([3-9]|10)\".*\n", "");
        HorizontalPagerActivity activity = launch();

        assertEquals(today, app.day);
        assertEquals(3, activity.categoryItems[0].size());
        assertEquals(View.GONE, activity.findViewById(R.id.sticker).getVisibility());
        assertEquals(View.VISIBLE, message(activity, 3).getVisibility());
        assertEquals("No newspapers found", message(activity, 3).getText().toString());

        publishDaysAgo(0);
        message(activity, 3).performClick();
        LocalServer.waitFor(() -> activity.categoryItems[1].size() == 4);
        assertEquals(View.GONE, message(activity, 3).getVisibility());
    }

    @Test
    public void emptyPagesSayWhyBeforeTheListCameAndOffline() throws Exception {
        publishDaysAgo(0);
        HorizontalPagerActivity activity = launch();
        View page = LocalServer.page(activity, 3);

        activity.categoryItems = null;
        activity.updateEmptyView(page, 3);
        assertEquals("Please wait…", message(activity, 3).getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.updateEmptyView(page, 3);
        assertEquals(View.VISIBLE, message(activity, 3).getVisibility());
        assertEquals("Cannot connect", message(activity, 3).getText().toString());
    }

    @Test
    public void pickingADateInTheDrawerLoadsThatDay() throws Exception {
        publishDaysAgo(0);
        publishDaysAgo(8);
        ActivityController<HorizontalPagerActivity> controller = Robolectric.buildActivity(HorizontalPagerActivity.class).setup();
        HorizontalPagerActivity activity = controller.get();
        LocalServer.waitFor(() -> activity.categoryItems != null);

        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 0, 0);
        LocalServer.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -8);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        activity.categoryItems = null;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServer.waitFor(() -> activity.categoryItems != null);

        assertEquals(day.get(Calendar.DAY_OF_MONTH), app.day);
        assertEquals(6, activity.categoryItems[0].size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sticker).getVisibility());

        // Coming back from elsewhere goes back to the current day.
        controller.pause().stop().restart().start().resume();
        assertEquals(new MyApp().day, app.day);
        assertEquals(null, app.articles);
        LocalServer.waitFor(() -> app.articles != null);
    }

    @Test
    public void feedDownloaderParsesTheListAndAnswersEmptyOnFailure() throws Exception {
        publishDaysAgo(0);
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH), day = today.get(Calendar.DAY_OF_MONTH);
        String list = AppConfig.listXmlUrls[2];

        List<FeedItem> items = new FeedDownloader(year, month, day, "client_three", "YOUR_API_TOKEN_2", list).download(-1);
        assertEquals(15, items.size());
        FeedItem site = items.get(12);
        assertEquals(4, site.category);
        assertEquals("Noticias Uno", site.title);
        assertEquals("General", site.subtitle);
        assertEquals(server.base() + "/feeds/one.xml", site.feedUrl.toString());
        assertEquals(server.base() + "/img/gets/page01.png", items.get(0).thumbUrl.toString());
        assertEquals("", items.get(0).subtitle);
        assertEquals(4, new FeedDownloader(year, month, day, "client_three", "YOUR_API_TOKEN_2", list).download(1).size());

        assertTrue(new FeedDownloader(year, month, day, "client_three", "wrong", list).download(-1).isEmpty());
        server.stop();
        assertTrue(new FeedDownloader(year, month, day, "client_three", "YOUR_API_TOKEN_2", list).download(-1).isEmpty());
    }
}
