/*
 * Turns one parsed feed into display rows. Each article dated no later than now and no more than
 * two days old has its title, timestamp, image link and source link appended at the same index.
 * Source links that start with "/" are made absolute against the feed's scheme and host. A failed
 * load only logs the feed name.
 */
package com.nordezo.frontpageslib;

import android.util.Log;

import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.Callback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects up to 20 recent articles into parallel lists (titles, dates, images, sources) that share
 * one index. It then notifies the static adapter, which must be assigned before loading.
 */
public class ArticleLoadCallback implements Callback {
    String feedUrl;
    String blogImage;
    String feedName = "";
    ArrayList<String> titles = new ArrayList<String>();
    ArrayList<String> images = new ArrayList<String>();
    ArrayList<String> sources = new ArrayList<String>();
    List<Long> dates = new ArrayList<Long>();
    static ArticleListAdapter adapter;

    @Override
    public void onPreload() {
    }

    @Override
    public void onLoaded(List<Article> newArticles) {
        // This method is called when the RSS data is parsed.
        // newArticles represents the fetched articles.

        String urlBase = "";
        // If feedUrl does not parse, urlBase stays empty and relative links are stored as bare
        // paths.
        try {
            URL url = new URL(feedUrl);
            String protocol = url.getProtocol();
            String host = url.getHost();
            urlBase = protocol + "://" + host;
        } catch (MalformedURLException e) {
        }

        int howMany = 0;
        for (Article article : newArticles) {
            long stamp = article.getDate();
            long currentTime = System.currentTimeMillis();
            // The window is 172800000 ms, which still fits in an int. Skipped articles do not
            // count toward the limit of 20.
            if (stamp > currentTime || currentTime - stamp > 2 * 24 * 60 * 60 * 1000)
                continue;
            titles.add(article.getTitle());
            dates.add(stamp);
            // A null placeholder keeps images aligned with titles by index, and sources does the
            // same below.
            if (article.getImage() != null)
                images.add(article.getImage().toString());
            else
                images.add(null);

            // Each kept article that has this extra overwrites blogImage, so the last such article
            // wins.
            if (article.getExtra("blogImage") != null)
                blogImage = article.getExtraString("blogImage");

            if (article.getSource() != null) {
                String sourceUrl = article.getSource().toString().trim();
                if (sourceUrl.startsWith("/"))
                    sources.add(urlBase + sourceUrl);
                else
                    sources.add(sourceUrl);
            } else {
                sources.add(null);
            }
            howMany++;
            if (howMany >= 20)
                break;
        }
        // This runs even when no article passed the filter.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFailed() {
        // The lists are left as they were and the adapter is not notified.
        Log.d("Frontpages", "BBBB onLoadFailed! " + feedName);
    }

}
