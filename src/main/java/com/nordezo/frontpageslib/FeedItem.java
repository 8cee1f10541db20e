/*
 * Plain data record for one feed entry, holding its text, counters, several URLs and a date
 * string; copy returns a new instance with every field set from the original.
 */
package com.nordezo.frontpageslib;

import java.net.URL;

public class FeedItem {
    String title;
    String subtitle;
    int category;
    int count;
    URL feedUrl;
    URL thumbUrl;
    URL pageUrl;
    URL iconUrl;
    int position;
    URL shareUrl;
    URL appUrl;
    String date;

    /**
     * Field-by-field copy that shares the URL and String objects instead of duplicating them; both
     * types are immutable, so a change to one copy cannot show up in the other.
     */
    public FeedItem copy() {
        FeedItem copy = new FeedItem();
        copy.title = this.title;
        copy.subtitle = this.subtitle;
        copy.category = this.category;
        copy.count = this.count;
        copy.feedUrl = this.feedUrl;
        copy.thumbUrl = this.thumbUrl;
        copy.pageUrl = this.pageUrl;
        copy.iconUrl = this.iconUrl;
        copy.position = this.position;
        copy.shareUrl = this.shareUrl;
        copy.appUrl = this.appUrl;
        copy.date = this.date;
        return copy;
    }
}
