// Stand-in for the PkRSS library: the plain HTTP download of a feed.
package com.pkmmte.pkrss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
    public String execute(String url) throws IOException {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    protected String read(HttpURLConnection connection) throws IOException {
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
