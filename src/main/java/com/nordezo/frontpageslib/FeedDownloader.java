package com.nordezo.frontpageslib;

import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads one day's list of front pages: listXmlUrl followed by the date as yyyy-MM-dd, with
 * the edition's Basic credentials. Each item element's attributes are named as FeedItem's fields.
 */
public class FeedDownloader {
    private final String listUrl;
    private final String credential;

    /** month is zero-based, as Calendar.MONTH. */
    public FeedDownloader(int year, int month, int day, String flavorId, String apiToken, String listXmlUrl) {
        listUrl = listXmlUrl + String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
        credential = Base64.encodeToString((flavorId + ":" + apiToken).getBytes(), Base64.NO_WRAP);
    }

    /**
     * Returns the items of the category, or every item for -1, in the list's order; an empty list
     * when the download or the parse fails.
     */
    public List<FeedItem> download(int category) {
        List<FeedItem> items = new ArrayList<FeedItem>();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(listUrl).openConnection();
            connection.setRequestProperty("Authorization", "Basic " + credential);
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(connection.getInputStream(), null);
            for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                if (type == XmlPullParser.START_TAG && xpp.getName().equals("item")) {
                    FeedItem item = readItem(xpp);
                    if (category == -1 || item.category == category)
                        items.add(item);
                }
            }
        } catch (IOException | XmlPullParserException | NumberFormatException e) {
            Log.d("Frontpages", "List download failed: " + e);
            return new ArrayList<FeedItem>();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return items;
    }

    private static FeedItem readItem(XmlPullParser xpp) throws IOException {
        FeedItem item = new FeedItem();
        item.title = text(xpp, "title");
        item.subtitle = text(xpp, "subtitle");
        item.date = text(xpp, "date");
        item.category = number(xpp, "category");
        item.count = number(xpp, "count");
        item.position = number(xpp, "position");
        item.feedUrl = url(xpp, "feedUrl");
        item.thumbUrl = url(xpp, "thumbUrl");
        item.pageUrl = url(xpp, "pageUrl");
        item.iconUrl = url(xpp, "iconUrl");
        item.shareUrl = url(xpp, "shareUrl");
        item.appUrl = url(xpp, "appUrl");
        return item;
    }

    private static String text(XmlPullParser xpp, String name) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? "" : value;
    }

    private static int number(XmlPullParser xpp, String name) {
        String value = xpp.getAttributeValue(null, name);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    private static URL url(XmlPullParser xpp, String name) throws IOException {
        String value = xpp.getAttributeValue(null, name);
        return value == null || value.isEmpty() ? null : new URL(value);
    }
}
