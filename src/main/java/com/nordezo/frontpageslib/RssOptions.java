package com.nordezo.frontpageslib;

import android.content.Context;
import android.net.Uri;

import com.pkmmte.pkrss.Downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the feeds over HTTP. Caches are used only while useCache is true, and the last
 * limit given is sent as the query parameter "limit".
 */
public class RssOptions extends Downloader {
    boolean useCache = true;
    private String limit;

    public RssOptions(Context context) {
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    @Override
    public String execute(String url) throws IOException {
        Uri uri = Uri.parse(url);
        if (limit != null)
            uri = uri.buildUpon().appendQueryParameter("limit", limit).build();
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setUseCaches(useCache);
        return read(connection);
    }
}
