package com.nordezo.frontpageslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.nordezo.lasportadas.R;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsentAdsTest {
    private NewsServer server;
    private MyApp app;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        app = (MyApp) RuntimeEnvironment.getApplication();
        server.publish(LocalServer.date(app.year, app.month, app.day));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HorizontalPagerActivity launch(ConsentStatus consent) throws Exception {
        if (consent != null)
            ConsentInformation.getInstance(app).setConsentStatus(consent);
        HorizontalPagerActivity main = Robolectric.buildActivity(HorizontalPagerActivity.class).setup().get();
        LocalServer.waitFor(() -> main.categoryItems != null && (consent == null || main.bannerAd != null));
        return main;
    }

    private static String drawerRow(HorizontalPagerActivity main, int row) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        return ((TextView) drawer.getAdapter().getView(row, null, drawer).findViewById(R.id.text1)).getText().toString();
    }

    @Test
    public void consentGivenBeforeLoadsTheAdsWithItAndAppJsonIsKept() throws Exception {
        HorizontalPagerActivity main = launch(ConsentStatus.PERSONALIZED);

        assertEquals(ConsentStatus.PERSONALIZED, main.consentStatus);
        LocalServer.waitFor(() -> main.bannerAd.getVisibility() == View.VISIBLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("local-banner-unit", prefs.getString("s_adUnit1", ""));
        assertEquals("pub-local", AppConfig.adMobPublisherIds[2]);
        assertEquals(1, app.trackers.size());
    }

    @Test
    public void unknownConsentOpensTheFormAndItsChoiceLoadsTheAds() throws Exception {
        HorizontalPagerActivity main = launch(null);
        LocalServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        LocalServer.waitFor(() -> main.bannerAd != null && main.bannerAd.getVisibility() == View.VISIBLE);
        assertEquals(ConsentStatus.NON_PERSONALIZED, main.consentStatus);
    }

    @Test
    public void infoShowsTheAboutTextAndAConsentChangeReloadsTheAds() throws Exception {
        HorizontalPagerActivity main = launch(ConsentStatus.PERSONALIZED);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        Intent request = shadowOf(main).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, request).setup().get();

        assertEquals(app.getResources().getStringArray(R.array.AboutText)[2], ((TextView) info.findViewById(R.id.text)).getText().toString());
        info.findViewById(R.id.gdprbutton).performClick();
        LocalServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(info).clickMenuItem(android.R.id.home);

        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertTrue(shadowOf(info).getResultIntent().getBooleanExtra("Consent changed", false));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        LocalServer.waitFor(() -> main.consentStatus == ConsentStatus.NON_PERSONALIZED);

        main.adsRemoved = true;
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        InfoActivity noAds = Robolectric.buildActivity(InfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, noAds.findViewById(R.id.gdprbutton).getVisibility());
    }

    @Test
    public void aFrontPageTappedBehindAnInterstitialOpensWhenItCloses() throws Exception {
        HorizontalPagerActivity main = launch(ConsentStatus.PERSONALIZED);
        GridView grid = LocalServer.page(main, 2).findViewById(R.id.gridview);

        for (int tap = 0; tap < 60 && main.pendingItem != 2; tap++) {
            grid.performItemClick(null, 2, 2);
            shadowOf(main).getNextStartedActivity();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, main.clickCount);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(PagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, viewer.getIntExtra("position", -1));
    }

    @Test
    public void removeAdsStaysUnpaidHereAndAPurchaseRemovesTheBannerAndTheRow() throws Exception {
        HorizontalPagerActivity main = launch(ConsentStatus.PERSONALIZED);
        LocalServer.waitFor(() -> main.bannerAd.getVisibility() == View.VISIBLE);

        assertFalse(main.adsRemoved);
        assertEquals("Remove ads ", drawerRow(main, 3));
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.adsRemoved);

        main.billingProcessor = new PaidBilling(main, false);
        main.onBillingInitialized();
        assertEquals("Remove ads 1,99 €", drawerRow(main, 3));

        main.billingProcessor = new PaidBilling(main, true);
        main.onBillingInitialized();
        assertTrue(main.adsRemoved);
        assertEquals(View.GONE, main.bannerAd.getVisibility());
        assertEquals(3, ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    /** The store as a test sets it: the edition's product listed, and bought or not. */
    private static class PaidBilling extends BillingProcessor {
        private final boolean bought;

        PaidBilling(HorizontalPagerActivity activity, boolean bought) {
            super(activity, "", null);
            this.bought = bought;
        }

        @Override
        public boolean isPurchased(String productId) {
            return bought && productId.equals("com.nordezo.lasportadas.removeads");
        }

        @Override
        public SkuDetails getPurchaseListingDetails(String productId) {
            SkuDetails details = new SkuDetails();
            details.priceText = "1,99 €";
            return details;
        }
    }
}
