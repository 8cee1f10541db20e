/*
 * Runs the app once against a local news server and prints what each tab of the main screen shows.
 * The server publishes a list for the date the application holds, and the main activity is built
 * and set up. The test waits for the category lists, then walks the tabs named in the Categories
 * array. Each page prints one of three things: a visible message, its feed rows, or its grid
 * titles.
 */
package com.nordezo.frontpageslib;

import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordezo.lasportadas.R;

import newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: the stand-in news server with today's list, the app launched as its users
 * launch it in its host Robolectric, and what its main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        NewsServer server = LocalServer.start();
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        server.publish(LocalServer.date(app.year, app.month, app.day));
        HorizontalPagerActivity activity = Robolectric.buildActivity(HorizontalPagerActivity.class).setup().get();
        // The tab walk reads categoryItems, so the test polls until the activity has set it.
        LocalServer.waitFor(() -> activity.categoryItems != null);
        String[] tabs = activity.getResources().getStringArray(R.array.Categories);
        for (int position = 0; position < tabs.length; position++) {
            View page = LocalServer.page(activity, position);
            // Only the first tab waits, until its feed list holds more than one row.
            if (position == 0)
                LocalServer.waitFor(() -> ((ListView) page.findViewById(R.id.rssList)).getAdapter().getCount() > 1);
            System.out.println("== " + tabs[position]);
            TextView message = page.findViewById(R.id.message);
            if (message != null && message.getVisibility() == View.VISIBLE) {
                System.out.println("   " + message.getText());
                continue;
            }
            ListView feeds = page.findViewById(R.id.rssList);
            if (feeds != null) {
                for (int row = 0; row < feeds.getAdapter().getCount(); row++) {
                    // Each row is built straight from the adapter with no view to recycle, then
                    // printed as "label (count)".
                    View view = feeds.getAdapter().getView(row, null, feeds);
                    System.out.println("   " + ((TextView) view.findViewById(R.id.label)).getText()
                            + " (" + ((TextView) view.findViewById(R.id.labelCount)).getText() + ")");
                }
                continue;
            }
            ListAdapter grid = ((GridView) page.findViewById(R.id.gridview)).getAdapter();
            // Grid titles come from categoryItems, not the grid's views: pages 0 and 1 read
            // section 4, page 2 section 0, page 3 section 1 and page 5 section 3.
            int section = position <= 1 ? 4 : position - 2;
            for (int item = 0; item < grid.getCount(); item++) {
                FeedItem feedItem = (FeedItem) activity.categoryItems[section].get(item);
                System.out.println("   " + feedItem.title + (feedItem.subtitle.isEmpty() ? "" : " - " + feedItem.subtitle));
            }
        }
        server.stop();
    }
}
