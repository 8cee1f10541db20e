/*
 * Hosts the main screen: a ViewPager with one RSS list page and five thumbnail-grid pages, a
 * navigation drawer, ads, consent handling and an in-app purchase that removes ads. onCreate reads
 * the edition index and stored ad settings, then builds the pager and starts a LoadItemsTask. The
 * task downloads items for the date held in MyApp, stepping back a day at a time when too few
 * arrive, and buckets them into categoryItems for the grids and the RSS loader. Ad loading waits
 * for the consent check, which the update check or loadSettings starts. Billing callbacks flip
 * adsRemoved, which gates every ad path. The resultPending flag stops onRestart from resetting the
 * date after a child activity returns.
 */
package com.nordezo.frontpageslib;

import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.astuetz.PagerSlidingTabStrip;
import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;
import com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nordezo.lasportadas.R;
import com.pkmmte.pkrss.PkRSS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HorizontalPagerActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler
{
    /**
     * Five lists, one per item category 0..4, rebuilt by showItems; null until the first load
     * finishes, which updateEmptyView reports as "please wait".
     */
    ArrayList[] categoryItems;
    private ViewPager pager;
    private CategoryPagerAdapter pagerAdapter;
    PagerSlidingTabStrip tabStrip;
    BillingProcessor billingProcessor;
    private InterstitialAd interstitialAd;
    PublisherAdView bannerAd;
    boolean adsRemoved = false;
    ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    ConsentForm consentForm;
    /**
     * Set false when the date dialog is created and true on its first onDateSet, so only one date
     * change is handled per dialog.
     */
    public Boolean dateDialogOpen;
    /**
     * True while a child activity started for a result is open; onRestart skips its date reset and
     * reload while it is set, then clears it.
     */
    private Boolean resultPending;
    /**
     * Counts grid taps since the last interstitial; an interstitial is only considered once it
     * exceeds 3.
     */
    int clickCount = 0;
    /**
     * The grid tap that triggered an interstitial, opened by the ad's onAdClosed listener once the
     * ad is dismissed.
     */
    int pendingCategory = -1, pendingItem = -1;
    /**
     * Page 0 is the RSS list and pages 1 to 5 are thumbnail grids, so pageViews has six slots.
     */
    private static int pageCount = 6;
    private String removeAdsProductId;

    /**
     * Checks if there's an internet connection available
     */
    private Boolean isOnline()
    {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
        {
            return true;
        }
        else
            return false;
    }

    /**
     * Shows or hides a page's message view: hidden when online and the page's section has items;
     * otherwise it says offline, please wait (no load yet) or nothing found. Tapping the message
     * reloads with the day fallback enabled.
     */
    void updateEmptyView(View rootView, int category)
    {
        if (rootView == null)
            return;

        // Pages map to sections as in instantiateItem: pages 0 and 1 show section 4, and page p
        // from 2 up shows section p-2, so page 5 shows section 3.
        int section;
        if (category <= 1)
            section = 4;
        else
            section = category - 2;

        final View parentView = pagerAdapter.pageViews[category];
        final Boolean online = isOnline();
        TextView emptyView = rootView.findViewById(R.id.message);

        // A cached page view without a message view is left unchanged.
        if (emptyView == null)
            return;

        if (!online || categoryItems==null ||  categoryItems[section].size() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);

            if (!online)
                emptyView.setText(getResources().getString(R.string.Cannot_connect));
            else
            {
                if (categoryItems==null)
                    emptyView.setText(getResources().getString(R.string.Please_wait));
                else
                    emptyView.setText(getResources().getString(R.string.No_newspapers_found));
            }

            emptyView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    loadItems(true);
                }
            });
        }
        else
            emptyView.setVisibility(View.GONE);
    }

    public long lastLoadTime = 0;
    public boolean fallbackEnabled = true;

    private int restoredItem = -1;
    private int restoredCategory = -1;

    LoadItemsTask loadTask = null;

    /**
     * Refreshes empty views and the drawer, then, when online, drops the stored articles, clears
     * and cancels the RSS work, cancels any earlier load and starts a new LoadItemsTask.
     * stepBackDays lets the task move the date back when a day has too few items. pagerAdapter
     * must already exist, since its page views are read first.
     */
    private void loadItems(boolean stepBackDays)
    {
        // Pages 1 to 5 are refreshed first, so an offline device still gets the offline message on
        // each grid.
        for (int category=0; category<pageCount - 1; category++)
            updateEmptyView(pagerAdapter.pageViews[category + 1], category+1);


        ListView drawerList = findViewById(R.id.left_drawer);
        drawerList.invalidateViews();

        //Download the items
        MyApp myApp = (MyApp)getApplicationContext();

        // Offline: a toast is shown and the current items and any running tasks are kept.
        if (!isOnline())
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Cannot_connect), Toast.LENGTH_LONG).show();
            return;
        }

        if (myApp.articles != null)
            myApp.articles = null;

        if (pagerAdapter != null)
        {
            if (pagerAdapter.rssAdapter!= null)
            {
                pagerAdapter.rssAdapter.clear();
                pagerAdapter.rssAdapter.notifyDataSetChanged();
                // Only feed downloads run on the thread pool are listed in runningTasks; serial
                // ones started on low-memory devices are not cancelled here.
                for (AsyncTask task  : pagerAdapter.runningTasks)
                    task.cancel(true);
                pagerAdapter.runningTasks.clear();
            }
        }

        // Only one load runs at a time; the cancelled task sees isCancelled in fetchItems and
        // leaves the date to this one.
        if (loadTask !=null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (pagerAdapter.rssOptions != null)
            pagerAdapter.rssOptions.setLimit("10");

        loadTask = new LoadItemsTask();
        loadTask.stepBackDays = stepBackDays;
        loadTask.execute(new String[]{""});
    }

    /**
     * Sends a main-screen view hit to the app tracker each time the activity becomes visible.
     */
    public void onStart()
    {
        super.onStart();

        Tracker tracker = ((MyApp)this.getApplication()).getTracker(MyApp.TrackerName.APP_TRACKER);
        // Set screen name.
        tracker.setScreenName("MainScreen");
        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void onStop()
    {
        super.onStop();
    }

    /**
     * Returning from another app or the home screen resets the date to today and reloads;
     * returning from this app's own child activities does not.
     */
    @Override
    public void onRestart()
    {
        super.onRestart();

        if (!resultPending)
        {
            // The day is taken in GMT+2 and rolls back one day before 06:00, so at 03:00 on the
            // 10th the 9th is loaded.
            TimeZone fbtz = TimeZone.getTimeZone("GMT+2");
            Calendar appTime = Calendar.getInstance(fbtz);

            MyApp myApp = (MyApp) getApplicationContext();

            Calendar c = Calendar.getInstance(fbtz);

            if (appTime.get(Calendar.HOUR_OF_DAY) < 6)
                c.add(Calendar.DAY_OF_YEAR, -1);

            myApp.year = c.get(Calendar.YEAR);
            myApp.month = c.get(Calendar.MONTH);
            myApp.day = c.get(Calendar.DAY_OF_MONTH);
            loadItems(true);
        }

        // Cleared in every case so the next restart without a pending result reloads.
        resultPending=false;
    }



    /**
     * Drawer rows: 0 opens the date picker, 1 reloads the current date without stepping back and
     * closes the drawer, 2 opens the info screen and 3 starts the remove-ads purchase.
     */
    public void onDrawerItemSelected(int position)
    {
        if (position == 1)
        {
            loadItems(false);
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawers();
        }
        else if (position == 0)
        {
            DatePickerFragment newFragment = new DatePickerFragment();
            newFragment.show(getSupportFragmentManager(), "datePicker");
        }
        else if (position == 2)
        {
            // The info screen is started with request code 11, which onActivityResult checks for a
            // consent change.
            Intent intent = new Intent(this, InfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("showAds", !adsRemoved);
            intent.putExtras(bundle);

            startActivityForResult(intent, 11);
            // Set after starting so the coming onRestart keeps the current date.
            resultPending = true;
        }
        else if (position==3)
        {
            // The result comes back through onProductPurchased or onBillingError.
            billingProcessor.purchase(this, removeAdsProductId);
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
            onDrawerItemSelected(position);
        }
    }

    /**
     * Setup order matters: the edition index is read first because loadSettings and every
     * AppConfig array lookup use it, and resultPending is assigned before onRestart can unbox it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // The AppType meta-data integer selects the edition, used as an index into all
            // AppConfig arrays.
            ApplicationInfo appInf = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            AppConfig.selectedEdition = appInf.metaData.getInt("AppType");
            removeAdsProductId = AppConfig.removeAdsProductIds[AppConfig.selectedEdition];
        }
        catch (PackageManager.NameNotFoundException e) {}

        // May start the update check or the consent check, both of which end in loadAds once
        // consent is known.
        loadSettings();

        resultPending = false;

        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.horpager);

        // The billing processor calls back into this activity through the IBillingHandler methods
        // below.
        billingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);

        Toolbar toolbar = this.findViewById(R.id.my_awesome_toolbar1); //my_awesome_toolbar: name of the toolbar defined in the xml
        this.setSupportActionBar(toolbar);

        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Lets the window draw the status bar background on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Syncs the drawer icon with the drawer's open or closed state.
        drawerToggle.syncState();

        ListView drawerList = findViewById(R.id.left_drawer);
        DrawerMenuAdapter adapter = new DrawerMenuAdapter(this);
        drawerList.setAdapter(adapter);

        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        setTitle(AppConfig.siteNames[AppConfig.selectedEdition]);
        // Must exist before loadItems, which reads its pageViews and rssOptions.
        pagerAdapter = new CategoryPagerAdapter(this);
        pagerAdapter.notifyDataSetChanged();
        pager = findViewById(R.id.categorypager);
        pager.setAdapter(pagerAdapter);
        // Starts on page 2, the first grid of regular sections (section 0), not the RSS page.
        pager.setCurrentItem(2, false);
        tabStrip = findViewById(R.id.tabs);
        tabStrip.setViewPager(pager);
        tabStrip.setOnPageChangeListener(pageChangeListener);

        // Edition 3 shows a single page, so the tabs are hidden and the grid padding is removed.
        if (AppConfig.selectedEdition == 3) //Horizontal app does not have categories
        {
            tabStrip.setVisibility(View.GONE);

            GridView gridView = findViewById(R.id.gridview);
            if (gridView != null)
                gridView.setPadding(0, 0, 0, 0);
        }

        // Starts the first load for the date currently in MyApp, with the day fallback enabled.
        loadItems(true);

        if (!isOnline())
            return;

        Intent intent = getIntent();
        if (intent == null)
            return;

        Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        String action = extras.getString("widgetAction");

        if (action == null)
            return;

        // A widget can ask to reopen the item stored in preferences; showItems opens it once the
        // load finishes and then clears it.
        if (action.equals("showItem"))
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            restoredItem = prefs.getInt("currentItem", -1);
            restoredCategory = prefs.getInt("currentCategory", -1);
        }
    }

    /**
     * Extras for the AdMob adapter with "npa" set to "1", which asks for non-personalized ads;
     * every request without PERSONALIZED consent carries them.
     */
    private Bundle createAdExtras()
    {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        return extras;
    }

    /**
     * Creates the interstitial and banner once each, then requests a new banner on every call.
     * Nothing loads once ads are removed.
     */
    private void loadAds()
    {
        if (adsRemoved)
            return;

        if (interstitialAd == null)
        {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(AppConfig.interstitialAdUnitIds[AppConfig.selectedEdition]);
            AdRequest adRequest;

            if (consentStatus == ConsentStatus.PERSONALIZED)
                adRequest = new AdRequest.Builder().build();
            else
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, createAdExtras()).build();

            interstitialAd.loadAd(adRequest);

            // After an interstitial closes, the tapped item is opened and the next interstitial is
            // requested so one is ready for a later tap.
            interstitialAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                    pagerAdapter.openItem(pendingCategory, pendingItem);

                    // Prepare the next interstitial.
                    AdRequest adRequest1;

                    if (consentStatus == ConsentStatus.PERSONALIZED)
                        adRequest1 = new AdRequest.Builder().build();
                    else
                        adRequest1 = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, createAdExtras()).build();
                    interstitialAd.loadAd(adRequest1);
                }
            });
        }

        if (bannerAd == null)
        {
            // The banner starts hidden and stays hidden until BannerAdListener sees an ad load.
            bannerAd = new PublisherAdView(this);
            bannerAd.setAdSizes(AdSize.BANNER);

            bannerAd.setVisibility(View.GONE);
            bannerAd.setAdUnitId(AppConfig.bannerAdUnitIds[AppConfig.selectedEdition]);
            bannerAd.setAdListener(new BannerAdListener(this, bannerAd));
            LinearLayout adLayout = findViewById(R.id.adLayout);
            adLayout.addView(bannerAd);
        }

        Log.d("adrequest", consentStatus.toString());

        PublisherAdRequest adRequest;

        if (consentStatus == ConsentStatus.PERSONALIZED)
            adRequest = new PublisherAdRequest.Builder().build();
        else
            adRequest = new PublisherAdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, createAdExtras()).build();

        bannerAd.loadAd(adRequest);
    }

    /**
     * Only hides the banner; it stays in the layout.
     */
    private void hideBanner()
    {
        if (bannerAd != null)
            bannerAd.setVisibility(View.GONE);
    }

    /**
     * Keeps the banner hidden until an ad has loaded, and keeps it hidden if ads were removed in
     * the meantime.
     */
    public class BannerAdListener extends AdListener
    {
        private Context context;
        private PublisherAdView adView;

        public BannerAdListener(Context context, PublisherAdView ad)
        {
            this.context = context;
            adView = ad;

            if (adView != null)
                adView.setVisibility(View.GONE);
        }

        @Override
        public void onAdLoaded()
        {
            if (!adsRemoved  && adView != null)
                adView.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onResume()
    {
        super.onResume();

        if (bannerAd != null)
            bannerAd.resume();
    }

    /**
     * The banner is paused before the superclass call and resumed after it in onResume.
     */
    @Override
    public void onPause()
    {
        if (bannerAd != null)
            bannerAd.pause();

        super.onPause();
    }

    /**
     * Releases the banner and billing, cancels the item load and resets the RSS limit before
     * tearing down the pager's view tree.
     */
    @Override
    public void onDestroy()
    {
        if (bannerAd != null)
            bannerAd.destroy();

        if (billingProcessor != null)
            billingProcessor.release();

        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (pagerAdapter.rssOptions != null)
            pagerAdapter.rssOptions.setLimit("10");

        super.onDestroy();

        releaseViews(findViewById(R.id.categorypager));

        System.gc();
    }

    /**
     * Walks the view tree, detaching background drawable callbacks and removing child views
     * bottom-up.
     */
    private void releaseViews(View view)
    {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);

        // AdapterView subclasses are skipped for child removal because AdapterView throws on
        // removeAllViews.
        if ((view instanceof ViewGroup) && !(view instanceof AdapterView))
        {
            for (int ii = 0; ii < ((ViewGroup) view).getChildCount(); ii++)
            {
                View child = ((ViewGroup) view).getChildAt(ii);
                releaseViews(child);
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The billing processor gets the first chance at any result; other results go to the
        // superclass.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);

        // Request code 11 is the info screen; when it reports a consent change, consent is checked
        // again without forcing the form.
        if (requestCode == 11 && resultCode==RESULT_OK)
        {
            Boolean consentChanged = data.getBooleanExtra("Consent changed", false);

            if (consentChanged)
                checkConsent(false);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * Once billing is ready, the purchase state drives the drawer: removed ads hide the banner,
     * otherwise the drawer shows the purchase price when listing details are available.
     */
    @Override
    public void onBillingInitialized()
    {
        Log.d("Frontpages", "Billing Initialized");
        adsRemoved = billingProcessor.isPurchased(removeAdsProductId);
        ListView drawerList = findViewById(R.id.left_drawer);
        DrawerMenuAdapter adapter = (DrawerMenuAdapter)drawerList.getAdapter();

        if (adsRemoved)
        {
            adapter.adsRemoved = true;
            hideBanner();
            drawerList.invalidateViews();
            Log.d("Frontpages", "Ads are removed");
        }
        else
        {
            SkuDetails skuDetails = billingProcessor.getPurchaseListingDetails(removeAdsProductId);
            if (skuDetails!=null)
            {
                Log.d("Frontpages", "Ads are not removed");
                adapter.removeAdsPrice = skuDetails.priceText;
                adapter.adsRemoved = false;
                drawerList.invalidateViews();
            }
        }
    }

    /**
     * Any completed purchase is treated as the ad removal: the drawer is updated and the banner
     * hidden.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details)
    {
        ListView drawerList = findViewById(R.id.left_drawer);
        DrawerMenuAdapter adapter = (DrawerMenuAdapter)drawerList.getAdapter();
        adapter.adsRemoved = true;

        adsRemoved = true;
        hideBanner();
        drawerList.invalidateViews();
        Log.d("Frontpages", "Ads are removed");
    }

    @Override
    public void onBillingError(int i, Throwable throwable)
    {
        Log.d("Frontpages", "Billing Error");
    }

    /**
     * Supplies the six pages and holds the RSS state: the feed list adapter, the shared loader and
     * its options, and the feed downloads in flight. Page views are cached in pageViews and
     * reused.
     */
    private class CategoryPagerAdapter extends PagerAdapter
    {
        private Context context = null;
        /**
         * Built once per position by instantiateItem and kept after destroyItem, so a page's view
         * survives being swiped away.
         */
        public View[] pageViews = new View[pageCount];
        PkRSS rssLoader = null;
        ArticleListAdapter rssAdapter;
        List<AsyncTask> runningTasks = new ArrayList<AsyncTask>();
        RssOptions rssOptions = null;
        /**
         * True from the start of a feed pass until the next showItems, so selecting page 0 does
         * not restart the downloads for the same result set.
         */
        boolean loading;

        public CategoryPagerAdapter(Context ctx)
        {
            context = ctx;
        }

        /**
         * Edition 3 always shows the fourth entry of the Categories array.
         */
        @Override
        public CharSequence getPageTitle(int position)
        {
            String[] categoryNames = getResources().getStringArray(R.array.Categories);

            if (AppConfig.selectedEdition == 3) //Horizontal multiline
                position = 3;

            return categoryNames[position];
        }

        @Override
        public int getCount() //Number of the pages
        {
            if(AppConfig.selectedEdition==3) //Horizontal multiline
                return 1;
            else
                return pageCount;
        }

        @Override
        public void startUpdate(ViewGroup container) {}

        /**
         * Starts one background download per section-4 item with a feed URL, adding a row for it
         * to the RSS adapter first so rows keep item order. It returns early until the RSS page
         * exists and items have loaded.
         */
        public void loadRssFeeds()
        {
            if (rssAdapter == null)
                return;

            if (categoryItems == null)
                return;

            if (categoryItems[4] == null)
                return;

            pagerAdapter.loading = true;
            rssAdapter.clear();
            for (int i=0; i<categoryItems[4].size(); i++)
            {
                final FeedItem item = (FeedItem)categoryItems[4].get(i);

                if (item.feedUrl!=null)
                {
                    final ArticleLoadCallback article = new ArticleLoadCallback();
                    article.feedName = item.title;

                    if (article.feedName.length() == 0)
                    {
                        if (item.appUrl!=null)
                            article.feedName = item.appUrl.toString().replace("www.","").replace("http://","").replaceAll("/$","");
                        else
                            article.feedName = "?";
                    }

                    article.feedUrl = item.feedUrl.toString();
                    rssAdapter.add(article);

                    // Options and loader are created once and shared by every feed; caching is
                    // turned off on each pass.
                    if (rssOptions==null)
                        rssOptions = new RssOptions(context);

                    rssOptions.useCache = false;

                    if (rssLoader==null)
                        rssLoader = new PkRSS.Builder(context).downloader(rssOptions).build();

                    // Blocks in the background until the loader finishes; the parsed result
                    // reaches the row through the article callback, not through this task's return
                    // value.
                    AsyncTask<Void, Integer, Long> downloadTask = new AsyncTask<Void, Integer, Long>()
                    {
                        @Override
                        protected Long doInBackground(Void... arguments)
                        {
                            try
                            {
                                RssHandler parser = new RssHandler();
                                // Begin loading RSS results.
                                rssLoader
                                        .load(item.feedUrl.toString())
                                        .ignoreIfRunning(true)
                                        .tag(item.feedUrl.toString())
                                        .callback(article)
                                        .parser(parser)
                                        .get();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        protected void onPostExecute(Long result)
                        {
                            onLoaded(result);
                        }

                        protected void onLoaded(Long result)
                        {
                            // A finished task removes itself so loadItems only cancels downloads
                            // still running.
                            runningTasks.remove(this);
                        }
                    };

                    ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

                    // Devices with a memory class above 32 MB download feeds in parallel; others
                    // run them one at a time and do not register them for cancellation.
                    if (activityManager.getMemoryClass() > 32)
                    {
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        runningTasks.add(downloadTask);
                    }
                    else  //Low memory: more sequential execution
                        downloadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            }
        }

        /**
         * Section 4 items open their site URL in a view intent; items of other sections open in
         * the page viewer.
         */
        public void openItem(int category, int position)
        {
            Intent intent;

            if (category == 4)
            {
                Tracker tracker = ((MyApp)HorizontalPagerActivity.this.getApplication()).getTracker(MyApp.TrackerName.APP_TRACKER);
                // Set screen name.
                tracker.setScreenName("SiteScreen");
                // Send a screen view.
                tracker.send(new HitBuilders.ScreenViewBuilder().build());

                FeedItem item = (FeedItem)categoryItems[category].get(position);
                if (item.appUrl == null)
                    return;
                String url = item.appUrl.toString();
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                Bundle b = new Bundle();
                // Bundle.putBinder exists from API 18; the extras ask a custom-tabs browser for a
                // tab with the app's toolbar colour.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    b.putBinder("android.support.customtabs.extra.SESSION", null);
                    b.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", getResources().getColor(R.color.primaryColor));
                }

                intent.putExtras(b);
                HorizontalPagerActivity.this.startActivity(intent);
            }
            else
                openCategory(category, position);
        }

        /**
         * Passes every item of the section as parallel string lists, so the viewer can page
         * through them starting at the tapped one.
         */
        public void openCategory(int category, int position)
        {
            Tracker tracker = ((MyApp)HorizontalPagerActivity.this.getApplication()).getTracker(MyApp.TrackerName.APP_TRACKER);
            // Set screen name.
            tracker.setScreenName("NewsPaperScreen");
            // Send a screen view.
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

            Intent intent = new Intent(HorizontalPagerActivity.this, PagerActivity.class);

            ArrayList<String> fullList = new ArrayList<String>();
            ArrayList<String> webPageList = new ArrayList<String>();
            ArrayList<String> titlesList = new ArrayList<String>();
            ArrayList<String> sourceList = new ArrayList<String>();

            for (int i = 0; i< categoryItems[category].size(); i++)
            {
                FeedItem item = (FeedItem) categoryItems[category].get(i);
                fullList.add(item.pageUrl.toString());

                // A missing share or app URL is stored as an empty string so all four lists keep
                // the same index for each item.
                if (item.shareUrl != null)
                    webPageList.add(item.shareUrl.toString());
                else
                    webPageList.add("");

                if (item.appUrl != null)
                    sourceList.add(item.appUrl.toString());
                else
                    sourceList.add("");

                titlesList.add(item.title);
            }

            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putStringArrayList("fullPages", fullList);
            bundle.putStringArrayList("webPages", webPageList);
            bundle.putStringArrayList("sources", sourceList);
            bundle.putStringArrayList("titles", titlesList);
            bundle.putBoolean("showAds", !adsRemoved);
            bundle.putString("consentStatus", consentStatus.toString());
            intent.putExtras(bundle);

            // Request code 0 and resultPending keep the current date when the viewer returns.
            startActivityForResult(intent, 0);
            resultPending = true;
        }

        /**
         * Returns the cached view for a position when there is one; otherwise it builds the RSS
         * list for page 0 or a thumbnail grid for the other pages. In edition 3 the single page is
         * built as page 1, which shows section 4.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            if (AppConfig.selectedEdition == 3) //Horizontal
                position = 1;

            int section;
            if (position <= 1)
                section = 4;
            else
                section = position - 2;

            if (pageViews[position] != null)
            {
                container.addView(pageViews[position], 0);
                return pageViews[position];
            }

            if (position == 0)
            {
                //RSS
                View view = getLayoutInflater().inflate(R.layout.rsslist, null);
                pageViews[position] = view;
                container.addView(view, 0);

                ListView rssList = view.findViewById(R.id.rssList);
                List<ArticleLoadCallback> empty = new ArrayList<ArticleLoadCallback>();
                // Created here, so loadRssFeeds does nothing until page 0 has been instantiated.
                rssAdapter = new ArticleListAdapter(getApplicationContext(), empty);
                rssList.setAdapter(rssAdapter);

                rssList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        Tracker tracker = ((MyApp)HorizontalPagerActivity.this.getApplication()).getTracker(MyApp.TrackerName.APP_TRACKER);
                        // Set screen name.
                        tracker.setScreenName("RssScreen");
                        // Send a screen view.
                        tracker.send(new HitBuilders.ScreenViewBuilder().build());

                        Intent intent = new Intent(HorizontalPagerActivity.this, RssDetailActivity.class);

                        Bundle bundle = new Bundle();

                        // Row 0 merges the feeds: up to 20 newest entries from each, e.g. feeds
                        // holding 35 and 12 articles give 32 entries, with feed name and logo
                        // repeated per entry so every list stays parallel.
                        if (position == 0)
                        {
                            bundle.putBoolean("allTogether", true);
                            bundle.putString("title", context.getResources().getString(R.string.all));
                            bundle.putString("region", "region");
                            List<String> titles = new ArrayList<String>();
                            List<String> linkImages = new ArrayList<String>();
                            List<String> links = new ArrayList<String>();
                            List<Long> allDates = new ArrayList<Long>();
                            List<String> articleLogos = new ArrayList<String>();
                            List<String> feedNames = new ArrayList<String>();

                            for (ArticleLoadCallback article : rssAdapter.sections)
                            {
                                int count = Math.min(20, article.titles.size());
                                titles.addAll(article.titles.subList(0, count));
                                linkImages.addAll(article.images.subList(0, count));
                                links.addAll(article.sources.subList(0, count));
                                allDates.addAll(article.dates.subList(0, count));

                                for (int i = 0; i<count; i++)
                                    feedNames.add(article.feedName);

                                for (int i = 0; i<count; i++)
                                    articleLogos.add(article.blogImage);
                            }

                            // These casts hold because each list was created as an ArrayList
                            // above.
                            bundle.putStringArrayList("titles", (ArrayList<String>)titles);
                            bundle.putStringArrayList("images", (ArrayList<String>)linkImages);
                            bundle.putStringArrayList("sources", (ArrayList<String>)links);
                            bundle.putStringArrayList("names", (ArrayList<String>)feedNames);
                            bundle.putStringArrayList("logos", (ArrayList<String>)articleLogos);

                            long[] datesLong = new long[allDates.size()];

                            for (int i = 0;i < allDates.size(); i++)
                                datesLong[i] = allDates.get(i);

                            bundle.putLongArray("dates", datesLong);
                        }
                        else
                        {
                            // Rows after the first map to sections shifted by one, so row 1 is the
                            // first feed.
                            ArticleLoadCallback article = rssAdapter.sections.get(position - 1);
                            bundle.putBoolean("allTogether", false);

                            bundle.putString("title", article.feedName);
                            bundle.putStringArrayList("titles", (ArrayList<String>)article.titles);
                            bundle.putStringArrayList("images", (ArrayList<String>)article.images);
                            bundle.putStringArrayList("sources", (ArrayList<String>)article.sources);
                            bundle.putString("logo", article.blogImage);

                            long[] datesLong = new long[article.dates.size()];

                            int i = 0;
                            for (Long value : article.dates)
                            {
                                datesLong[i] = article.dates.get(i);
                                i++;
                            }

                            bundle.putLongArray("dates", datesLong);
                            ArrayList<String> names = new ArrayList<String>();

                            // The single-feed view still gets a names list, one empty string per
                            // title, matching the other lists' length.
                            for (i = 0; i < article.titles.size(); i++)
                                names.add("");

                            bundle.putStringArrayList("names", (ArrayList<String>)names);
                        }

                        bundle.putBoolean("showAds", !adsRemoved);
                        bundle.putString("consentStatus", consentStatus.toString());
                        intent.putExtras(bundle);

                        // Set before starting the activity so the following onRestart keeps the
                        // current date.
                        resultPending = true;
                        startActivityForResult(intent, 0);
                    }
                });

                return view;
            }
            else
            {
                //Frontpages
                View view;

                view = getLayoutInflater().inflate(R.layout.thumbs, null);
                updateEmptyView(view,position);

                // Two columns in portrait and three in landscape; large screens use three and
                // four. The count sizes each thumbnail, e.g. 1080 px wide / 2 columns gives 540 px
                // tiles.
                int numColumns = 2;
                int orientation = HorizontalPagerActivity.this.getResources().getConfiguration().orientation;
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                    numColumns = 3;

                GridView gridView = view.findViewById(R.id.gridview);

                int screenSize = HorizontalPagerActivity.this.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK;

                if (screenSize==Configuration.SCREENLAYOUT_SIZE_LARGE)
                {
                    if(HorizontalPagerActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        gridView.setNumColumns(4);
                        numColumns = 4;
                    }
                    else
                    {
                        gridView.setNumColumns(3);
                        numColumns = 3;
                    }
                }

                // Scrolling the grid slides the tab strip up by at most 38 dp and snaps it back;
                // onPageScrolled resets it when paging.
                int topBorder = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38,
                        HorizontalPagerActivity.this.getResources().getDisplayMetrics());
                gridView.setOnScrollListener(new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.HEADER)
                        .header(tabStrip).minHeaderTranslation(-topBorder).isSnappable(true).build());

                DisplayMetrics dm = new DisplayMetrics();
                HorizontalPagerActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);

                // The adapter reads its items from categoryItems by section, so
                // notifyDataSetChanged in showItems is enough to refresh it.
                ImageAdapter adapter = new ImageAdapter(HorizontalPagerActivity.this, dm.widthPixels / numColumns);
                adapter.section = section;

                AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(adapter);
                animationAdapter.setAbsListView(gridView);
                assert animationAdapter.getViewAnimator() != null;
                animationAdapter.getViewAnimator().setAnimationDelayMillis(10);
                animationAdapter.getViewAnimator().setAnimationDurationMillis(50);

                gridView.setAdapter(animationAdapter);

                animationAdapter.notifyDataSetChanged();

                pageViews[position] = view;
                container.addView(view, 0);

                // The click handler uses the section, not the page position, so section 4 taps
                // reach the site URL path of openItem.
                final int category = section;
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // From the fourth tap on, each tap has an even chance of showing a loaded
                        // interstitial; showing one resets the count and defers opening to
                        // onAdClosed.
                        clickCount++;

                        Boolean showInter = false;

                        if (clickCount > 3)
                        {
                            Random random = new Random();
                            showInter = random.nextBoolean();
                        }

                        if (!adsRemoved && interstitialAd != null && interstitialAd.isLoaded() && showInter)
                        {
                            pendingCategory = category;
                            pendingItem = position;
                            interstitialAd.show();
                            clickCount = 0;
                        }
                        else
                            openItem(category, position);
                    }
                });

                return view;
            }
        }

        /**
         * Only detaches the view; it stays in pageViews for reuse.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) //Is this view is associated with the child view return by instantiateItem()
        {
            return view == o;
        }

        @Override
        public void finishUpdate(ViewGroup container) {}

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        /**
         * Returns no state, so the pager keeps nothing of its pages across recreation.
         */
        @Override
        public Parcelable saveState()
        {
            return null;
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {

        // Any paging brings the tab strip back down in case the grid scroll slid it away.
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            tabStrip.setTranslationY(0);
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            // Reaching the RSS page starts the feed downloads unless a pass is already marked as
            // loading.
            if (position == 0)
            {
                if (!pagerAdapter.loading)
                    pagerAdapter.loadRssFeeds();
            }
        }
    };

    /**
     * Downloads the item list off the main thread and hands it to showItems on the main thread; a
     * cancelled task never reaches onPostExecute.
     */
    private class LoadItemsTask extends AsyncTask
    {
        /**
         * Set by loadItems before execute; when true, sparse days are skipped by moving the date
         * back.
         */
        public boolean stepBackDays = true;

        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchItems((String[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            showItems((List<FeedItem>)result);
        }

        /**
         * Downloads the item list for the date currently stored in MyApp, using the selected
         * edition's settings.
         */
        protected List<FeedItem> fetchToday()
        {
            MyApp myApp = (MyApp)getApplicationContext();
            FeedDownloader downloader = new FeedDownloader(myApp.year, myApp.month, myApp.day, AppConfig.flavorIds[AppConfig.selectedEdition], AppConfig.apiTokens[AppConfig.selectedEdition], AppConfig.listXmlUrls[AppConfig.selectedEdition]);
            return  downloader.download(-1);
        }

        /**
         * Tries at most five dates, starting at MyApp's date and moving back one day while fewer
         * than 10 items fall in categories 0 and 1. If all five are sparse, the original date is
         * restored and fetched once more; e.g. starting on the 10th it tries the 10th to the 6th,
         * then reloads the 10th.
         */
        protected List<FeedItem> fetchItems(String... params)
        {
            List<FeedItem> items = null;

            MyApp myApp = (MyApp)getApplicationContext();
            int year = myApp.year, month = myApp.month, day = myApp.day;

            int counter = 5;

            for (; counter > 0; counter--)
            {
                items = fetchToday();
                // A cancelled task leaves the date to the load that replaced it
                if (isCancelled())
                    return null;
                // Recorded on every attempt, so they reflect the last download made.
                lastLoadTime = System.currentTimeMillis();
                fallbackEnabled = stepBackDays;

                int newspaperCount = 0;

                for (int j = 0; j < items.size(); j++)
                {
                    int category = items.get(j).category;

                    //Count only items of category 0 and 1
                    if (category != 0 & category != 1)
                        continue;

                    newspaperCount++;
                }
                // Moving back changes the shared date in MyApp, so the next fetchToday and the
                // date shown by showItems follow it.
                if (stepBackDays && newspaperCount<10)
                {
                    //Go back one day
                    Calendar fbcal = Calendar.getInstance(TimeZone.getTimeZone("GMT+2"));
                    fbcal.set(Calendar.DAY_OF_MONTH, myApp.day);
                    fbcal.set(Calendar.MONTH, myApp.month);
                    fbcal.set(Calendar.YEAR, myApp.year);
                    fbcal.add(Calendar.DAY_OF_YEAR, -1); //Go back by 1 day

                    myApp.year = fbcal.get(Calendar.YEAR);
                    myApp.month = fbcal.get(Calendar.MONTH);
                    myApp.day = fbcal.get(Calendar.DAY_OF_MONTH);

                    continue;
                }

                break;
            }

            // The loop only runs down to zero when every attempt stepped back, so the user's
            // original date is used again.
            if (counter <= 0)
            {
                myApp.year = year;
                myApp.month = month;
                myApp.day = day;
                items = fetchToday();
            }

            return items;
        }

        /**
         * Rebuilds the five section lists, shows a date sticker when the date is not today,
         * restarts the feed pass and refreshes every grid. Each item's category must be 0 to 4 to
         * index a section list.
         */
        protected void showItems(List<FeedItem> threadResult)
        {
            MyApp myApp = (MyApp)getApplicationContext();
            myApp.articles = threadResult;

            categoryItems = new ArrayList[5];

            for (int i = 0; i < 5; i++)
                categoryItems[i] = new ArrayList();

            for (int i = 0; i < myApp.articles.size(); i++)
            {
                int section = myApp.articles.get(i).category;
                categoryItems[section].add(myApp.articles.get(i));
            }

            ListView drawerList = findViewById(R.id.left_drawer);
            drawerList.invalidateViews();

            TextView sticker = findViewById(R.id.sticker);

            Calendar today = Calendar.getInstance();
            // Compared with the device's default time zone, while dates are chosen in GMT+2.
            boolean isToday = (today.get(Calendar.YEAR) == myApp.year && today.get(Calendar.MONTH) == myApp.month && today.get(Calendar.DAY_OF_MONTH) == myApp.day);

            if (!isToday)
            {
                sticker.setVisibility(View.VISIBLE);
                // Calendar months start at zero, so month 2 is shown as 3.
                sticker.setText(myApp.day + "/" + (myApp.month + 1) + "/" + myApp.year);

                sticker.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        DatePickerFragment newFragment = new DatePickerFragment();
                        newFragment.show(getSupportFragmentManager(), "datePicker");
                    }
                });
            }
            else
                sticker.setVisibility(View.GONE);

            // Cleared so loadRssFeeds can mark a new pass for the fresh items.
            pagerAdapter.loading = false;
            pagerAdapter.loadRssFeeds();

            for (int i = 0; i < 5; i++)
            {
                // Pages 1 to 5 hold grids; pages never instantiated are skipped after their
                // message update.
                View view = pagerAdapter.pageViews[i + 1];
                updateEmptyView(view, i+1);

                if (view == null)
                    continue;

                GridView gridView = view.findViewById(R.id.gridview);

                if (gridView == null)
                    continue;

                ((AlphaInAnimationAdapter)gridView.getAdapter()).notifyDataSetChanged();
            }

            // A widget-requested item is opened once after the first load and then forgotten.
            if (restoredCategory >=0 && restoredItem>=0)
            {
                pagerAdapter.openCategory(restoredCategory, restoredItem);
                restoredCategory = -1;
                restoredItem = -1;
            }
        }
    }

    /**
     * Date picker opened from the drawer or the date sticker; the chosen date replaces MyApp's
     * date and is loaded as is, without stepping back.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            ((HorizontalPagerActivity)getActivity()).dateDialogOpen = false;
            // Use the selected date as the default date in the picker
            MyApp myApp =(MyApp)getActivity().getApplicationContext();
            // Starts at the date currently loaded, held in MyApp.
            return new DatePickerDialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog, this, myApp.year, myApp.month, myApp.day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            //Handle only the first callback
            if (((HorizontalPagerActivity) getActivity()).dateDialogOpen)
                return;

            ((HorizontalPagerActivity)getActivity()).dateDialogOpen = true;

            MyApp myApp = (MyApp)getActivity().getApplicationContext();

            myApp.year = year;
            myApp.month = month;
            myApp.day = day;
            ((HorizontalPagerActivity)getActivity()).loadItems(false);
            DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Downloads the edition's JSON config and applies the ad IDs it holds; either way it ends by
     * starting the consent check.
     */
    private class UpdateCheckTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return downloadText((String[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            applyUpdate((String)result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Reads the whole response from the first URL as lines joined with newlines; any failure
         * leaves the result null.
         */
        protected String downloadText(String... urls)
        {
            InputStream in = null;
            HttpURLConnection conn = null;
            String raw = null;
            BufferedReader br = null;

            try
            {
                URL url = new URL(urls[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();

                in = conn.getInputStream();
                br = new BufferedReader(new InputStreamReader(in));

                StringBuffer responseText = new StringBuffer();

                while (true)
                {
                    String line = br.readLine();

                    if (line==null)
                        break;

                    responseText.append(line + "\n");
                }

                raw = responseText.toString();
            }
            catch( MalformedURLException mue )
            {
                mue.printStackTrace();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
            finally
            {
                if( conn != null )
                    conn.disconnect();
                if( br != null )
                {
                    try{
                        br.close();
                    }
                    catch( IOException ioe){
                        ioe.printStackTrace();
                    }
                }
            }

            return raw;
        }

        /**
         * Copies the three IDs under the "android" object into AppConfig and preferences with the
         * check time in seconds, so loadSettings can reuse them. A missing key throws before the
         * commit, leaving earlier AppConfig entries replaced but nothing saved.
         */
        protected void applyUpdate(String jsonData)
        {
            super.onPostExecute(jsonData);

            if (jsonData == null)
            {
                Log.d("Frontpages", "Update download failed.");
                checkConsent(true);
                return;
            }

            try
            {
                JSONObject json = new JSONObject(jsonData).getJSONObject("android");

                String adUnit1 = json.getString("adUnit1");
                AppConfig.bannerAdUnitIds[AppConfig.selectedEdition] = adUnit1;

                String adInter1 = json.getString("adInter1");
                AppConfig.interstitialAdUnitIds[AppConfig.selectedEdition] = adInter1;

                String consentId = json.getString("consentPublisherId");
                AppConfig.adMobPublisherIds[AppConfig.selectedEdition] = consentId;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HorizontalPagerActivity.this);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("s_adUnit1", adUnit1);
                editor.putString("s_InterAdUnit1", adInter1);
                editor.putString("s_consentPublisherId", consentId);

                long checkTime = System.currentTimeMillis() / 1000;

                editor.putLong("checkTime", checkTime);
                editor.commit();

                Log.d("Frontpages", "Got update");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                Log.d("Frontpages", "Update download failed");
            }

            checkConsent(true);
        }
    }

    /**
     * Ads load only after consent is resolved. In the EEA or an unknown region a stored choice is
     * used; with no choice, the first check shows the form and later checks load ads with the
     * current status. Elsewhere ads are personalized.
     */
    private void checkConsent(boolean firstTime)
    {
        if (adsRemoved)
            return;

        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {AppConfig.adMobPublisherIds[AppConfig.selectedEdition]};

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
        {
            @Override
            public void onConsentInfoUpdated(ConsentStatus status)
            {
                if (consentInformation.isRequestLocationInEeaOrUnknown())
                {
                    switch (status)
                    {
                        case PERSONALIZED:
                        case NON_PERSONALIZED:
                            Log.e("consent", status.toString());
                            consentStatus = status;
                            loadAds();
                            break;
                        default:
                        {
                            // Later checks come from the info screen, so they do not show the form
                            // again.
                            if (firstTime)
                            {
                                consentForm = createConsentForm(HorizontalPagerActivity.this);
                                consentForm.load();
                            }
                            else
                                loadAds();
                            break;
                        }
                    }
                }
                else
                {
                    consentStatus = ConsentStatus.PERSONALIZED;
                    loadAds();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String s)
            {
                Log.e("consent", s);
                // On failure ads still load, non-personalized unless personalized consent was
                // already recorded.
                loadAds();
            }
        });
    }

    /**
     * Builds the consent form offering both ad options; a malformed privacy URL leaves it null.
     */
    private ConsentForm createConsentForm(Context context)
    {
        URL privacyUrl = null;
        try
        {
            privacyUrl = new URL(AppConfig.privacyUrls[AppConfig.selectedEdition]);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        ConsentForm form = new ConsentForm.Builder(context, privacyUrl)
            .withListener(new ConsentFormListener()
            {
                @Override
                public void onConsentFormLoaded()
                {
                    // The form is not shown if the activity is closing or ads were removed while
                    // it loaded.
                    if (!HorizontalPagerActivity.this.isFinishing() && !adsRemoved)
                        consentForm.show();
                }

                @Override
                public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
                {
                    Log.d("consent", "Form closed");
                    HorizontalPagerActivity.this.consentStatus = consentStatus;
                    loadAds();
                }

                @Override
                public void onConsentFormError(String s)
                {
                    Log.e("consent", s);
                    loadAds();
                }

                @Override
                public void onConsentFormOpened()
                {
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build();
        return  form;
    }

    /**
     * Stored ad and consent IDs override the edition defaults. A check within the last 720 seconds
     * skips the download and goes straight to consent; otherwise, or when no check is stored (time
     * 0), the update task runs first.
     */
    private void loadSettings()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String adUnit1 = prefs.getString("s_adUnit1", AppConfig.bannerAdUnitIds[AppConfig.selectedEdition]);
        AppConfig.bannerAdUnitIds[AppConfig.selectedEdition] = adUnit1;

        String adInter1 = prefs.getString("s_InterAdUnit1", AppConfig.interstitialAdUnitIds[AppConfig.selectedEdition]);
        AppConfig.interstitialAdUnitIds[AppConfig.selectedEdition] = adInter1;

        String consentId = prefs.getString("s_consentPublisherId", AppConfig.adMobPublisherIds[AppConfig.selectedEdition]);
        AppConfig.adMobPublisherIds[AppConfig.selectedEdition] = consentId;

        Long checkTime = prefs.getLong("checkTime", 0);
        long now = System.currentTimeMillis() / 1000;

        Long minutes = (now - checkTime) / 60;
        Log.d("Frontpages", "CheckTimeStr " + minutes + " minutes");

        //Check for updates if the last check was more than 720 seconds ago
        if ((now - checkTime) <= (60 * 12))
        {
            checkConsent(true);
            return;
        }

        Log.d("Frontpages", "Checking for updates");
        new UpdateCheckTask().execute(new String[]{AppConfig.appJsonUrls[AppConfig.selectedEdition]});
    }
}
