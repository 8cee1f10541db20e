// Stand-in for the PkRSS library: one feed request, run at once (get) or on a thread of its own
// (async); its callback is called on the main thread.
package com.pkmmte.pkrss;

import java.io.IOException;
import java.util.List;

public class RequestCreator {
    private final PkRSS loader;
    private final String url;
    private boolean ignoreIfRunning;
    private String tag;
    private Callback callback;
    private Parser parser = new Rss2Parser();

    RequestCreator(PkRSS loader, String url) {
        this.loader = loader;
        this.url = url;
    }

    public RequestCreator ignoreIfRunning(boolean ignoreIfRunning) {
        this.ignoreIfRunning = ignoreIfRunning;
        return this;
    }

    public RequestCreator tag(String tag) {
        this.tag = tag;
        return this;
    }

    public RequestCreator callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public RequestCreator parser(Parser parser) {
        this.parser = parser;
        return this;
    }

    /** Downloads and parses the feed; null when ignoreIfRunning drops it. */
    public List<Article> get() throws IOException {
        boolean started = loader.start(tag);
        if (!started && ignoreIfRunning)
            return null;
        try {
            report(null);
            final List<Article> articles = parser.parse(loader.downloader.execute(url));
            report(articles);
            return articles;
        } catch (IOException e) {
            loader.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onLoadFailed();
                }
            });
            throw e;
        } finally {
            if (started)
                loader.finish(tag);
        }
    }

    public void async() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    get();
                } catch (IOException e) {
                    // reported to the callback
                }
            }
        }).start();
    }

    /** onPreload before the download (null), onLoaded after the parse. */
    private void report(final List<Article> articles) {
        loader.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null)
                    return;
                if (articles == null)
                    callback.onPreload();
                else
                    callback.onLoaded(articles);
            }
        });
    }
}
