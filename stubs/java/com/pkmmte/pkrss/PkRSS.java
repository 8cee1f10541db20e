// Stand-in for the PkRSS library, which no registry here serves: loads RSS feeds through a
// Downloader and a Parser and reports to a Callback on the main thread.
package com.pkmmte.pkrss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class PkRSS {
    final Downloader downloader;
    private final Set<String> runningTags = new HashSet<String>();

    PkRSS(Downloader downloader) {
        this.downloader = downloader;
    }

    /** A loader with the plain HTTP downloader. */
    public static PkRSS with(Context context) {
        return new Builder(context).build();
    }

    public RequestCreator load(String url) {
        return new RequestCreator(this, url);
    }

    /** Marks the tag as running; false when it already was. */
    synchronized boolean start(String tag) {
        return tag == null || runningTags.add(tag);
    }

    synchronized void finish(String tag) {
        if (tag != null)
            runningTags.remove(tag);
    }

    void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static class Builder {
        private Downloader downloader = new Downloader();

        public Builder(Context context) {
        }

        public Builder downloader(Downloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public PkRSS build() {
            return new PkRSS(downloader);
        }
    }
}
