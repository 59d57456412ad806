/*
 * Sets up app-wide analytics and push topics when the process starts. The tracker is kept in
 * static fields so any code can reach it after onCreate. The app subscribes to the subscribe
 * topic, so topic messages reach the messaging service.
 */
package com.torvavel.kahani.other;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainApplication extends Application {

    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = GoogleAnalytics.getInstance(this);
        // Hits are batched and sent every 1800 seconds, which is 30 minutes, instead of right
        // away.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        FirebaseMessaging.getInstance().subscribeToTopic("subscribe");

    }
}
