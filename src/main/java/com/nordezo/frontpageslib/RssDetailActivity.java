/*
 * Shows one feed's articles, or several feeds' together, from parallel lists passed in the
 * launching intent's extras. The lists stay in their original order. An index list sorted by
 * timestamp, newest first, maps each row position to an entry, and both the adapter and the click
 * handler go through it. A tap opens the entry's source link through a VIEW intent carrying Custom
 * Tabs extras. When the extras ask for it, a banner ad is requested, non-personalized unless
 * consent is PERSONALIZED, and kept hidden until it loads.
 */
package com.nordezo.frontpageslib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nordezo.lasportadas.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RssDetailActivity extends AppCompatActivity {

    RssDetailAdapter detailAdapter = null;
    PublisherAdView adView;
    ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to every view created afterwards.
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rssdetail);
        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar2);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The extras are required here. The length of the "dates" array sets the row count used
        // for the indices below.
        Bundle bundle = getIntent().getExtras();
        final ArrayList<String> sources;
        final ArrayList<String> images;
        final ArrayList<String> logos;
        final ArrayList<String> names;

        String blogName = bundle.getString("title");
        String blogLogo = bundle.getString("logo");
        Boolean allTogether = bundle.getBoolean("allTogether");
        ArrayList<String> titles = bundle.getStringArrayList("titles");
        images = bundle.getStringArrayList("images");
        logos = bundle.getStringArrayList("logos");
        sources = bundle.getStringArrayList("sources");
        long[] aDates = bundle.getLongArray("dates");
        names = bundle.getStringArrayList("names");
        getSupportActionBar().setTitle(blogName);
        ListView detailList = findViewById(R.id.rssDetailList);
        detailAdapter = new RssDetailAdapter(this, titles);
        detailAdapter.urls = images;
        detailAdapter.subtitles = names;
        detailAdapter.fallbackUrls = logos;
        detailAdapter.useSubtitles = allTogether;
        detailAdapter.defaultSubtitle = blogName;
        ArrayList<Long> dates = new ArrayList<Long>();
        for (int i = 0; i < aDates.length; i++)
            dates.add(aDates[i]);
        detailAdapter.timestamps = dates;
        detailAdapter.defaultUrl = blogLogo;
        // indices starts as 0..n-1 and is sorted in place of the lists. With timestamps 100, 300,
        // 200 it becomes 1, 2, 0, so row 0 shows entry 1.
        detailAdapter.indices = new ArrayList<Integer>();
        for (int i = 0; i < aDates.length; i++)
            detailAdapter.indices.add(i);
        // DateComparator reads detailAdapter.timestamps, so timestamps must be assigned before
        // this sort.
        Collections.sort(detailAdapter.indices, new DateComparator());
        detailList.setAdapter(detailAdapter);
        detailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row position is mapped through indices because sources is still in the
                // original order.
                String url = sources.get(detailAdapter.indices.get(position));
                // A null or empty link makes the tap do nothing.
                if (url != null && url.length() > 0) {
                    Uri uri = Uri.parse(url);
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        Bundle extras = new Bundle();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // Bundle.putBinder needs API 18. A session extra, even a null one,
                            // asks a browser that supports Custom Tabs to open the link as a
                            // custom tab with the given toolbar colour.
                            extras.putBinder("android.support.customtabs.extra.SESSION", null);
                            extras.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", getResources().getColor(R.color.primaryColor));
                        }
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                }
            }
        });

        boolean showAds = bundle.getBoolean("showAds");
        // ConsentStatus.valueOf throws IllegalArgumentException if the string is not one of the
        // enum's names.
        consentStatus = ConsentStatus.valueOf(bundle.getString("consentStatus", "UNKNOWN"));
        if (showAds) {
            adView = new PublisherAdView(this);
            adView.setAdSizes(AdSize.BANNER);
            adView.setAdUnitId(AppConfig.bannerAdUnitIds[AppConfig.selectedEdition]);
            AdLoadListener adLoadListener = new AdLoadListener(this, adView);
            adView.setAdListener(adLoadListener);

            Log.d("adrequest", consentStatus.toString());
            PublisherAdRequest adRequest;
            // UNKNOWN and NON_PERSONALIZED both take the non-personalized request.
            if (consentStatus == ConsentStatus.PERSONALIZED) {
                adRequest = new PublisherAdRequest.Builder().build();
            } else {
                adRequest = new PublisherAdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, nonPersonalizedExtras()).build();
            }
            LinearLayout adLayout = findViewById(R.id.adLayout);
            adLayout.addView(adView);
            adView.loadAd(adRequest);
        }
    }

    private Bundle nonPersonalizedExtras() {
        Bundle extras = new Bundle();
        // "npa" set to "1" is the AdMob network extra that requests non-personalized ads.
        extras.putString("npa", "1");
        return extras;
    }

    @Override
    public void onDestroy() {
        // adView is null when showAds was false.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes this activity, which returns to whatever started it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Orders row indices by their timestamps, newest first.
     */
    public class DateComparator implements Comparator {
        public int compare(Object a1, Object a2) {
            return compareByDate((Integer) a1, (Integer) a2);
        }

        public int compareByDate(Integer i1, Integer i2) {
            // Comparing i2 to i1 reverses the natural order. With 300 at i1 and 100 at i2 the
            // result is negative, so i1 comes first.
            return detailAdapter.timestamps.get(i2).compareTo(detailAdapter.timestamps.get(i1));
        }
    }

    /**
     * The banner is hidden as soon as the listener is built. It stays GONE until onAdLoaded() is called.
     */
    public class AdLoadListener extends AdListener {
        private Context context;
        private PublisherAdView adView;

        public AdLoadListener(Context context, PublisherAdView adView) {
            this.context = context;
            this.adView = adView;
            this.adView.setVisibility(View.GONE);
        }

        @Override
        public void onAdLoaded() {
            adView.setVisibility(View.VISIBLE);
        }
    }

}
