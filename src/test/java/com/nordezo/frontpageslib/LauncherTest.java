package com.nordezo.frontpageslib;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.nordezo.lasportadas.R;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private NewsServer server;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherShowsSixTabsAndTheDrawerRows() {
        HorizontalPagerActivity activity = Robolectric.buildActivity(HorizontalPagerActivity.class).setup().get();
        assertEquals(2, AppConfig.selectedEdition);

        PagerSlidingTabStrip strip = activity.findViewById(R.id.tabs);
        LinearLayout tabs = (LinearLayout) strip.getChildAt(0);
        String[] names = {"News", "Sites", "General", "Sports", "Financial", "Local"};
        assertEquals(names.length, tabs.getChildCount());
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.categorypager)).getCurrentItem());

        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(4, drawer.getAdapter().getCount());
        String[] rows = {"Refresh", "Info", "Remove ads "};
        for (int i = 0; i < 4; i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (i > 0)
                assertEquals(rows[i - 1], ((TextView) row.findViewById(R.id.text1)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
        }
    }
}
