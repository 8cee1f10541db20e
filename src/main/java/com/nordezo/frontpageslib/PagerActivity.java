package com.nordezo.frontpageslib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nordezo.lasportadas.R;

import java.util.ArrayList;

public class PagerActivity extends AppCompatActivity {

	private Context context;
	private Handler handler;
	private PagerAdapter adapter;
	private CustomViewPager viewPager;
	Bundle args;
	PublisherAdView adView;
	ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

	// Shows the pager at the selected page.
	@Override
	public void onCreate(Bundle savedInstanceState) {

		args = getIntent().getExtras();
		handler = new Handler();
		setTheme(R.style.AppTheme);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager);

		context = this;

		Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		final int position =  args.getInt("position");
		ArrayList<String> titles =  args.getStringArrayList("titles");
		getSupportActionBar().setTitle(titles.get(position));

		adapter = new PagerAdapter();
		viewPager = findViewById(R.id.awesomepager);
		viewPager.setAdapter(adapter);
		viewPager.setChildId(position + 100);
		viewPager.setCurrentItem(position);

		// The share button ...
		findViewById(R.id.action_Share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareArticle();
			}
		});

		// ... and the button to open the "source" page
		findViewById(R.id.action_Www).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				openSource();
			}
		});

		// The share button is enabled/disabled every time a new item is selected,
		// simply checking if it has a value!
		updateShareButton();
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Let's inform the viewpager that the given webview id is the next one
				viewPager.setChildId(position + 100);
				ArrayList<String> titles = args.getStringArrayList("titles");
				PagerActivity.this.getSupportActionBar().setTitle(titles.get(position));
				updateShareButton();

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		Boolean showAds;
		showAds = args.getBoolean("showAds");
		consentStatus = ConsentStatus.valueOf(args.getString("consentStatus", "UNKNOWN"));


		if (showAds) {


			adView = new PublisherAdView(this);
			adView.setAdSizes(AdSize.BANNER);
			adView.setAdUnitId(AppConfig.bannerAdUnitIds[AppConfig.selectedEdition]);
			adView.setAdListener(new AdLoadListener(this, adView));



			Log.d("adrequest",consentStatus.toString());
			// The ad request is personalized or not depending on the consent status

			PublisherAdRequest adRequest;

			if (consentStatus == ConsentStatus.PERSONALIZED) {
				adRequest = new PublisherAdRequest.Builder().build();
			}
			else {
				// Non-personalized ads are requested with the "npa" extra
				Bundle extras = buildAdExtras();
				adRequest = new PublisherAdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
			}

			LinearLayout layout = findViewById(R.id.adLayout);
			layout.addView(adView);
			adView.loadAd(adRequest);
		}
	}

	private Bundle buildAdExtras() {
		Bundle extras = new Bundle();
		// The "npa" value is passed as the String "1"
		extras.putString("npa", "1");
		return extras;
	}

	/*
	Shows or hides the "share" button depending on whether the current item has a source or not
	 */

	private void updateShareButton() {
		ArrayList<String> sources = args.getStringArrayList("sources");
		int itemnumber = viewPager.getCurrentItem();
		String source = sources.get(itemnumber);
		View shareButton = findViewById(R.id.action_Share);

		if ( (source == null) || (source.equals(""))) {
			shareButton.setVisibility(View.GONE);
		}
		else {
			shareButton.setVisibility(View.VISIBLE);
		}
	}



	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	public void shareArticle() {

		int itemnumber = viewPager.getCurrentItem();
		ArrayList<String> links = args.getStringArrayList("webPages");
		ArrayList<String> titles = args.getStringArrayList("titles");
		String link = links.get(itemnumber);

		String title = titles.get(itemnumber);


		if (link == null) {

		}
		else {

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			sendIntent.putExtra(Intent.EXTRA_TITLE, title);
			sendIntent.putExtra(Intent.EXTRA_TEXT, link);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.Share)));
		}
	}

	// This method will launch the main page for the news agency
	// If possible, it will use a CustomTab
	public void openSource() {

		ArrayList<String> sources = args.getStringArrayList("sources");
		int itemnumber = viewPager.getCurrentItem();
		String source = sources.get(itemnumber);

		// If we have an URL
		if ((source != null) && ( !source.equals("") )) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(source));

				Bundle extras = new Bundle();

				// Custom Tabs extras, with no session
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					extras.putBinder("android.support.customtabs.extra.SESSION", null);
					// We'll also set the toolbar to have the same color as this app
					int toolbarColor = getResources().getColor(R.color.primaryColor);
					extras.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", toolbarColor);
					intent.putExtras(extras);
				}


				startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The "Up" button closes the activity
		if (menuItem.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}


	// Toggle the ActionBar after a 250 millis single tap delay. This is the workaround for
	// the double-tap-to-zoom and ontouch crazyness at the same time


	/* Pager magic */

	private class PagerAdapter extends android.support.v4.view.PagerAdapter {

		@Override
		public int getCount() {
			ArrayList<String> fullpages =  args.getStringArrayList("fullPages");
			return fullpages.size();
		}

		@Override
		public Object instantiateItem(View collection, int position) {

			ArrayList<String> fullpages =  args.getStringArrayList("fullPages");
			String imgPath = fullpages.get(position);
			// We need a hires picture
			imgPath = imgPath.replace("get", "view");

			TouchWebView webView = new TouchWebView(context);
			webView.setId(position + 100);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setJavaScriptEnabled(false);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setBackgroundColor(Color.TRANSPARENT);


			String html = "<img src=\"" + imgPath + "\" width=100%>";
			webView.loadDataWithBaseURL(imgPath, html, "text/html", "utf-8", imgPath);

			// We'll add a webview client so we can login to download the picure if
			// a password is requested
			webView.setWebViewClient(new AuthWebViewClient());


			((CustomViewPager) collection).addView(webView,0);
			return webView;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((CustomViewPager) collection).removeView((TouchWebView) view);
		}

		@Override
		public void finishUpdate(View arg0) {}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		@Override
		public void startUpdate(View arg0) {}

	}

	// This is a webview client that can handle basic authentication.

	private class AuthWebViewClient extends WebViewClient {

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
											  HttpAuthHandler handler, String host, String realm) {
			if (isPageHost(view, host)) {
				handler.proceed(AppConfig.flavorIds[AppConfig.selectedEdition],
						AppConfig.apiTokens[AppConfig.selectedEdition]);
			} else {
				handler.cancel();
			}
		}

		private boolean isPageHost(WebView view, String host) {
			String pageUrl = view.getUrl();
			if (pageUrl == null || host == null) {
				return false;
			}
			String pageHost = Uri.parse(pageUrl).getHost();
			return pageHost != null && pageHost.equalsIgnoreCase(host);
		}
	}

	public static class CustomViewPager extends ViewPager {
		private int childId;

		public CustomViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CustomViewPager(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			if (childId > 0) {
				TouchWebView v = findViewById(childId);
				if (v != null) {
					try {
						// The pager takes horizontal movements when the webview is at the matching edge
						if ((event.getX() > v.startX) && (v.atLeftEdge)) {
							return super.onInterceptTouchEvent(event);
						}
						if ((event.getX() < v.startX) && (v.atRightEdge)) {
							return super.onInterceptTouchEvent(event);
						}
					} catch (Exception e) {
					}
				}
			}
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				return super.onInterceptTouchEvent(event);
			} else {
				return false;
			}
		}
		public void setChildId(int id) {
			childId = id;
		}

	}

	// This is the webview derivative. It'll store control values to allow
	// swiping of pages on the pager, and still consume events on all other cases
	// (like pinch+zoom). It will also deploy its own onTouch listener
	public class TouchWebView extends WebView {
		private float startX;
		private boolean atLeftEdge = false;
		private boolean atRightEdge = false;
		private boolean inMiddle = false;
		private Boolean moved;
		float downX, downY;
		public TouchWebView(Context context) {
			super(context);
		}

		// We need this to check if the webview has been tapped:
		// a touch that ends without moving counts as a tap.
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				moved = false;
				downX = event.getX();
				downY = event.getY();
			}
			moved = (   ( Math.abs(downX - event.getX()) > 10 ) ||
					( Math.abs(downY - event.getY()) > 10 ));

			if ( action == MotionEvent.ACTION_UP) {
				if (!moved) {

					handleTap();
				}
			}

			int rScrollDist = computeHorizontalScrollExtent();
			int rScrollRange = computeHorizontalScrollRange();
			int rScrollOffset = computeHorizontalScrollOffset();

			if ( (rScrollOffset + rScrollDist) >= rScrollRange) {
				atRightEdge = true;
			} else {
				atRightEdge = false;
			}
			if ( rScrollOffset == 0) {
				atLeftEdge = true;
			} else {
				atLeftEdge = false;
			}

			// Record where the touch started and whether the webview is away from both edges
			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					// Not at an edge
					if (!atLeftEdge && !atRightEdge) {
						inMiddle = true;
					}
					// At an edge
					else {
						inMiddle = false;
					}
					startX = event.getX();
					break;

				case MotionEvent.ACTION_UP:

					if (!inMiddle) {

						float endX = event.getX();

						if (endX > startX) {
							if (atLeftEdge) {
							}
						}

						if (endX < startX) {
							if (atRightEdge) {
							}
						}
					}
					break;
			}

			return super.onTouchEvent(event);
		}

		/**
		 * A single tap toggles the action bar after a delay; a second tap within
		 * that delay cancels the toggle so the webview's double tap zoom happens instead.
		 */
		public void handleTap() {
			if (!handler.hasMessages(0)) {
				// Single tap: after a 250 miliseconds delay, toggle the actionBar
				handler.postDelayed(toggleActionBarTask, SINGLE_TAP_DELAY);
			} else {
				// Double tap : stop the toggle task and do nothing so the actual webview
				// double tap zoom will happen
				handler.removeCallbacks(toggleActionBarTask);
			}
		}

	}

	// ActionBar control magic

	Runnable toggleActionBarTask = new Runnable() {
		@Override
		public void run() {
			if (getSupportActionBar().isShowing()) {
				getSupportActionBar().hide();
			} else {
				getSupportActionBar().show();
			}
		}
	};
	private static final int SINGLE_TAP_DELAY = 250;

	public class AdLoadListener extends AdListener {

		private Context context;
		private PublisherAdView adView;


		public AdLoadListener(Context context, PublisherAdView adView) {
			this.context = context;
			this.adView = adView;
			// Hide the ad until loading is complete.
			this.adView.setVisibility(View.GONE);
		}

		@Override
		public void onAdLoaded() {
			// Show the ad view.
			this.adView.setVisibility(View.VISIBLE);
		}
	}




}
