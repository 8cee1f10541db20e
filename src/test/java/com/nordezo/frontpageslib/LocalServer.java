package com.nordezo.frontpageslib;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.nordezo.lasportadas.R;

import newsserver.NewsServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the stand-in news server with edition 2's addresses pointed at it, and waiting. */
class LocalServer {
    private static File lists;

    static NewsServer start() throws IOException {
        lists = Files.createTempDirectory("lists").toFile();
        NewsServer server = new NewsServer(new File("stubs/server/data"), lists, 0, AppConfig.flavorIds[2], AppConfig.apiTokens[2]);
        AppConfig.listXmlUrls[2] = server.base() + "/api/?action=listxml&date=";
        AppConfig.appJsonUrls[2] = server.base() + "/app.json";
        return server;
    }

    /** Publishes for the date the sample list with each match of the pattern replaced. */
    static void publish(String date, String pattern, String replacement) throws IOException {
        String sample = new String(Files.readAllBytes(Paths.get("stubs/server/data/sample.xml")), StandardCharsets.UTF_8);
        Files.write(new File(lists, date + ".xml").toPath(),
                sample.replaceAll(pattern, Matcher.quoteReplacement(replacement)).getBytes(StandardCharsets.UTF_8));
    }

    /** month is zero-based. */
    static String date(int year, int month, int day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    /** Runs the main looper, with background work going on, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (!condition.call())
            throw new AssertionError("timed out");
    }

    /** The main screen's page at the position, once the pager has made it. */
    static View page(HorizontalPagerActivity activity, int position) throws Exception {
        ViewPager pager = activity.findViewById(R.id.categorypager);
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        Field field = HorizontalPagerActivity.class.getDeclaredField("pagerAdapter");
        field.setAccessible(true);
        Object adapter = field.get(activity);
        return ((View[]) adapter.getClass().getField("pageViews").get(adapter))[position];
    }
}
