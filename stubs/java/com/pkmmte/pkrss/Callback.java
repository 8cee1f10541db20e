// Stand-in for the PkRSS library: what a feed request reports, on the main thread.
package com.pkmmte.pkrss;

import java.util.List;

public interface Callback {
    void onPreload();

    void onLoaded(List<Article> newArticles);

    void onLoadFailed();
}
