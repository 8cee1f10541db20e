// Stand-in for the PkRSS library: turns a downloaded feed into articles.
package com.pkmmte.pkrss;

import java.io.IOException;
import java.util.List;

public abstract class Parser {
    public abstract List<Article> parse(String rss) throws IOException;
}
