/*
 * Collects static helpers used across the app: debug and info logging under one tag, short text
 * for counts and dates, a dp-based height setter, version lookup, intents for the store page and
 * external links, and analytics hits. The date helpers share parseDate, which returns null for
 * input it cannot read, so formatDate falls back to the raw string and isNew to false. Analytics
 * calls need MainApplication.tracker to be set before they run.
 */
package com.torvavel.kahani.other;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging, display formats, small view and intent helpers, and analytics hits.
 */
public class Logger {
    private static final String TAG = "Kahani";
    private static final long NEW_FOR_MS = 7L * 24 * 60 * 60 * 1000;

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * 999 as is, 1500 as 1.5K, 2500000 as 2.5M.
     */
    public static String formatCount(int count) {
        if (count < 1000) return String.valueOf(count);
        // Locale.US keeps the decimal separator a dot on every device locale. For example, 1500 /
        // 1000.0 = 1.5 gives "1.5K".
        if (count < 1000000) return String.format(Locale.US, "%.1fK", count / 1000.0);
        return String.format(Locale.US, "%.1fM", count / 1000000.0);
    }

    /**
     * The API's yyyy-MM-dd (a time may follow) as "15 Jun 2016"; anything else as given.
     */
    public static String formatDate(String date) {
        Date parsed = parseDate(date);
        // A null date makes parseDate return null, so formatDate then returns null as well.
        return parsed == null ? date : new SimpleDateFormat("dd MMM yyyy", Locale.US).format(parsed);
    }

    /**
     * Published within the last 7 days.
     */
    public static boolean isNew(String date) {
        Date parsed = parseDate(date);
        // The parsed date is midnight local time on that day. A date three days old gives about
        // 259200000 ms, which is under 604800000, so it is new. A future date gives a negative
        // difference and also counts as new.
        return parsed != null && System.currentTimeMillis() - parsed.getTime() < NEW_FOR_MS;
    }

    private static Date parseDate(String date) {
        try {
            // A new formatter is made on each call, so no formatter state is shared between
            // threads. The formatter is lenient by default, so an out-of-range field rolls over
            // instead of failing (month 13 becomes January of the next year).
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the view's layout height in dp.
     */
    public static void setHeight(View view, int dp) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The view must already have layout params, or this line throws. At density 2.0, 48 dp
        // becomes 96 px, and the cast truncates any fraction.
        params.height = (int) (dp * view.getResources().getDisplayMetrics().density);
        view.setLayoutParams(params);
    }

    public static String getVersionName(Context context) {
        try {
            // Returns "" when the package lookup fails, so callers always get a string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The app's store page: the market link, else the web link.
     */
    public static void openAppPage(Context context) {
        try {
            // The market scheme resolves only when a store app can handle it. Otherwise
            // ActivityNotFoundException leads to the web page, and that second call is not
            // guarded.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    /**
     * Opens url in a new task, since callers pass the application context.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void trackEvent(String category, String action, String label) {
        // A null label is passed through to the builder unchanged.
        MainApplication.tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    public static void trackScreen(String name) {
        // The screen name is set on the tracker itself, so later hits from the same tracker carry
        // it too.
        MainApplication.tracker.setScreenName(name);
        MainApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
