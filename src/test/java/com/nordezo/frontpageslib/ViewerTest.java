/*
 * Drives the page viewer reached by tapping a thumbnail on the main screen, with a local news
 * server publishing the application's current date. setUp builds the main activity and waits for
 * its category lists. tap clicks a grid cell, checks that the started intent targets PagerActivity
 * and builds that activity from it. The tests read the viewer's title, loaded page, ad banner,
 * share and source actions, HTTP authentication answers and tap handling, and the server is
 * stopped after each test.
 */
package com.nordezo.frontpageslib;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.LinearLayout;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private NewsServer server;
    /**
     * Kept as a controller so a test can replay lifecycle steps on the main screen after opening
     * the viewer.
     */
    private ActivityController<HorizontalPagerActivity> main;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        server.publish(LocalServer.date(app.year, app.month, app.day));
        main = Robolectric.buildActivity(HorizontalPagerActivity.class).setup();
        // Every tap reads grid pages that need the category lists, so setUp waits until they are
        // set.
        LocalServer.waitFor(() -> main.get().categoryItems != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the thumbnail on the page of the main screen and opens the viewer it asks for. */
    private PagerActivity tap(int page, int position) throws Exception {
        GridView grid = LocalServer.page(main.get(), page).findViewById(R.id.gridview);
        // With a null view, the grid's item listener gets only the position and an id equal to it.
        grid.performItemClick(null, position, position);
        // Robolectric only records the started intent; the test builds the viewer from it by hand.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PagerActivity.class.getName(), intent.getComponent().getClassName());
        PagerActivity viewer = Robolectric.buildActivity(PagerActivity.class, intent).setup().get();
        // Idling the main looper runs whatever the viewer posted while setting up, before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    private static WebView page(PagerActivity viewer) {
        PagerActivity.CustomViewPager pager = viewer.findViewById(R.id.awesomepager);
        // Each pager item's WebView is looked up by its index plus 100, so item 2 is found as id
        // 102.
        return pager.findViewById(pager.getCurrentItem() + 100);
    }

    @Test
    public void opensTheTappedPageAndPagesThroughTheCategory() throws Exception {
        // Grid page 2, item 1 opens on page02; after moving the pager to item 2, share and source
        // point at page03.
        PagerActivity viewer = tap(2, 1);

        assertEquals("La Mañana", viewer.getSupportActionBar().getTitle().toString());
        // The page is loaded as data with the image address as its base URL, which is where the
        // expected address is read.
        assertEquals(server.base() + "/img/view/page02.png", shadowOf(page(viewer)).getLastLoadDataWithBaseURL().baseUrl);
        assertNotNull(((LinearLayout) viewer.findViewById(R.id.adLayout)).getChildAt(0));
        assertEquals(View.VISIBLE, ((LinearLayout) viewer.findViewById(R.id.adLayout)).getChildAt(0).getVisibility());

        ((PagerActivity.CustomViewPager) viewer.findViewById(R.id.awesomepager)).setCurrentItem(2);
        // The toolbar title follows the pager's current item.
        assertEquals("El Heraldo", viewer.getSupportActionBar().getTitle().toString());

        viewer.findViewById(R.id.action_Share).performClick();
        // Share goes through a chooser, and the ACTION_SEND intent is carried in its EXTRA_INTENT.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(server.base() + "/share/page03", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("El Heraldo", share.getStringExtra(Intent.EXTRA_SUBJECT));

        viewer.findViewById(R.id.action_Www).performClick();
        Intent source = shadowOf(viewer).getNextStartedActivity();
        assertEquals(server.base() + "/site/page03", source.getDataString());
        // The toolbar colour extra shows the source is opened as a Custom Tab, not a plain view
        // intent.
        assertTrue(source.getExtras().containsKey("android.support.customtabs.extra.TOOLBAR_COLOR"));

        // Back on the main screen, the day is not reloaded.
        main.pause().stop().restart().start().resume();
        assertNotNull(((MyApp) RuntimeEnvironment.getApplication()).articles);
    }

    @Test
    public void hidesShareWhereThePageHasNoSourceAndNoBannerWithoutAds() throws Exception {
        // The flag is set before the viewer is built, and with it the ad layout stays empty.
        main.get().adsRemoved = true;
        PagerActivity viewer = tap(5, 0);

        assertEquals(View.GONE, viewer.findViewById(R.id.action_Share).getVisibility());
        assertEquals(0, ((LinearLayout) viewer.findViewById(R.id.adLayout)).getChildCount());
    }

    @Test
    public void answersAuthenticationForThePageHostOnly() throws Exception {
        PagerActivity viewer = tap(2, 0);
        WebView webView = page(viewer);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        List<String> answers = new ArrayList<>();
        // Records each answer the client gives: "user:password" for proceed, "cancel" for cancel.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };

        // The loopback host of the local server gets credentials and another host is cancelled,
        // giving the two entries in that order.
        client.onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "lists");
        client.onReceivedHttpAuthRequest(webView, handler, "elsewhere.example", "lists");
        assertEquals("[client_three:YOUR_API_TOKEN_2, cancel]", answers.toString());
    }

    @Test
    public void singleTapTogglesTheToolbarAndADoubleTapDoesNot() throws Exception {
        PagerActivity viewer = tap(2, 0);
        PagerActivity.TouchWebView webView = (PagerActivity.TouchWebView) page(viewer);

        // Right after the tap the bar is still shown; it hides only once 300 ms of looper time
        // pass.
        webView.handleTap();
        assertTrue(viewer.getSupportActionBar().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(viewer.getSupportActionBar().isShowing());

        // A second tap inside that window means no toggle, so the bar hidden above stays hidden.
        webView.handleTap();
        webView.handleTap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(viewer.getSupportActionBar().isShowing());
    }
}
