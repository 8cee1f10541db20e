// Stand-in for the PkRSS library: a plain RSS 2.0 parser (title, link, pubDate of each item).
package com.pkmmte.pkrss;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Rss2Parser extends Parser {
    @Override
    public List<Article> parse(String rss) throws IOException {
        List<Article> articles = new ArrayList<Article>();
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(new StringReader(rss));
            Article article = null;
            for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                if (type == XmlPullParser.START_TAG) {
                    if (xpp.getName().equals("item"))
                        article = new Article();
                    else if (article != null)
                        readItemTag(xpp, article);
                    else
                        readChannelTag(xpp);
                } else if (type == XmlPullParser.END_TAG && xpp.getName().equals("item") && article != null) {
                    articles.add(article);
                    article = null;
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return articles;
    }

    /**
     * Reads only title, link and pubDate, so the image and other fields stay unset; the PkRSS
     * parser also reads tags such as description and media images.
     */
    protected void readItemTag(XmlPullParser xpp, Article article) throws IOException, XmlPullParserException {
        String name = xpp.getName();
        if (name.equals("title"))
            article.setTitle(xpp.nextText().trim());
        else if (name.equals("link"))
            article.setSource(Uri.parse(xpp.nextText().trim()));
        else if (name.equals("pubDate"))
            article.setDate(parseDate(xpp.nextText().trim()));
    }

    /** Tags of the channel, outside its items. */
    protected void readChannelTag(XmlPullParser xpp) throws IOException, XmlPullParserException {
    }

    /** RFC 822 date in ms; 0 when unreadable. */
    static long parseDate(String text) {
        try {
            return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
