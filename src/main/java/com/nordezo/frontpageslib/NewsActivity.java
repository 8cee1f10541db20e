package com.nordezo.frontpageslib;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.Callback;
import com.pkmmte.pkrss.PkRSS;

import java.util.List;

public class NewsActivity extends AppCompatActivity {
	private SwipeRefreshLayout refreshLayout;
	private ArticleCallback callback = new ArticleCallback();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		refreshLayout = new SwipeRefreshLayout(this);
		refreshLayout.addView(new ListView(this));
		setContentView(refreshLayout);

		// Let's load the url!
		loadFeed();
	}

	/**
	 * Method that loads our RSS url asynchronously with our callback.
	 */
	private void loadFeed() {
		refreshLayout.setRefreshing(true);
		String url = "http://myurl.com/news.rss";
		PkRSS.with(this)
			.load(url)
			.callback(callback)
			.async();

	}

	/**
	 * Callback for the feed loading; it stops the refresh indicator when loading ends.
	 */
	private class ArticleCallback implements Callback {
		@Override public void onPreload() {
			// The feed is being preloaded. It's too early to do anything because the list
			// hasn't even been fetched yet.
		}

		@Override
		public void onLoaded (List < Article > newArticles) {
			// The feed has successfully loaded
			refreshLayout.setRefreshing(false);
		}

		@Override public void onLoadFailed() {
			// The feed failed to load.
			refreshLayout.setRefreshing(false);
		}


	}

}
