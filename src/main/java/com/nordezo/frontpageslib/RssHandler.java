package com.nordezo.frontpageslib;

import android.net.Uri;

import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.Rss2Parser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

/**
 * Parses an RSS 2.0 feed, adding to each item its image (an image enclosure, media:content or
 * media:thumbnail) and the channel's image URL as the extra "blogImage".
 */
public class RssHandler extends Rss2Parser {
    private String blogImage;

    @Override
    public List<Article> parse(String rss) throws IOException {
        blogImage = null;
        List<Article> articles = super.parse(rss);
        if (blogImage != null)
            for (Article article : articles)
                article.putExtra("blogImage", blogImage);
        return articles;
    }

    @Override
    protected void readItemTag(XmlPullParser xpp, Article article) throws IOException, XmlPullParserException {
        String name = xpp.getName();
        String url = xpp.getAttributeValue(null, "url");
        String type = xpp.getAttributeValue(null, "type");
        boolean isImage = name.equals("media:thumbnail") || name.equals("media:content")
                || (name.equals("enclosure") && type != null && type.startsWith("image"));
        if (isImage && url != null) {
            if (article.getImage() == null)
                article.setImage(Uri.parse(url));
        } else {
            super.readItemTag(xpp, article);
        }
    }

    @Override
    protected void readChannelTag(XmlPullParser xpp) throws IOException, XmlPullParserException {
        // The channel's <image> holds its <url>; items come after it.
        if (xpp.getName().equals("url") && xpp.getDepth() == 4)
            blogImage = xpp.nextText().trim();
    }
}
