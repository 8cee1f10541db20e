// Stand-in for the PkRSS library: one feed item as a parser sets it.
package com.pkmmte.pkrss;

import android.net.Uri;
import android.os.Bundle;

public class Article {
    private final Bundle extras = new Bundle();
    private String title;
    private Uri source;
    private Uri image;
    private long date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Uri getSource() {
        return source;
    }

    public void setSource(Uri source) {
        this.source = source;
    }

    public Uri getImage() {
        return image;
    }

    public void setImage(Uri image) {
        this.image = image;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public String getExtraString(String key) {
        return extras.getString(key);
    }

    public void putExtra(String key, String value) {
        extras.putString(key, value);
    }
}
