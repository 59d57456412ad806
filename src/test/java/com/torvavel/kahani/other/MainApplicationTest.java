/*
 * Checks the running MainApplication. Its start-up leaves a subscription to the "subscribe" topic.
 * Logger.trackEvent and trackScreen append hits to MainApplication.tracker.hits, which are read
 * back from the end as the newest. A separate test runs FirebaseInstanceIDService.onTokenRefresh
 * and inspects its log output and the token.
 */
package com.torvavel.kahani.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torvavel.kahani.helpers.FirebaseInstanceIDService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The application subscribes and sets up the tracker that Logger's hits reach. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void applicationSubscribesAndLoggerHitsReachItsTracker() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertTrue(FirebaseMessaging.getInstance().topics.contains("subscribe"));

        Logger.trackEvent("Story", "View", "The Old Banyan Tree");
        // Each hit is a map of analytics parameter keys: &t for the hit type, &ec, &ea and &el for
        // the event's category, action and label.
        Map<String, String> event = MainApplication.tracker.hits.get(MainApplication.tracker.hits.size() - 1);
        assertEquals("event", event.get("&t"));
        assertEquals("Story", event.get("&ec"));
        assertEquals("View", event.get("&ea"));
        assertEquals("The Old Banyan Tree", event.get("&el"));

        Logger.trackScreen("/story/The Old Banyan Tree");
        Map<String, String> screen = MainApplication.tracker.hits.get(MainApplication.tracker.hits.size() - 1);
        assertEquals("screenview", screen.get("&t"));
        // The screen name set by trackScreen travels in the screen view as &cd.
        assertEquals("/story/The Old Banyan Tree", screen.get("&cd"));
    }

    @Test
    public void refreshedTokenIsTakenFromInstanceId() {
        // Clears earlier log entries, so get(0) below is this refresh's first message under the
        // tag.
        ShadowLog.clear();
        Robolectric.setupService(FirebaseInstanceIDService.class).onTokenRefresh();
        assertEquals("Refreshed token received", ShadowLog.getLogsForTag("MyFirebaseIIDService").get(0).msg);
        assertTrue(!FirebaseInstanceId.getInstance().getToken().isEmpty());
    }
}
