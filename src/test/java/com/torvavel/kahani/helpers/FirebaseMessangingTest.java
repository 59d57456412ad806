/*
 * Checks how FirebaseMessanging handles a push payload in three rounds on one service instance: an
 * empty link, a deep link, and a message after pref_notify is switched off. message builds the
 * data map each round, and tapOf reads the Intent held inside a notification's content
 * PendingIntent. manager.cancelAll between rounds keeps get(0) pointing at the newest
 * notification.
 */
package com.torvavel.kahani.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.torvavel.kahani.R;
import com.torvavel.kahani.data.local.PrefsManager;
import com.torvavel.kahani.pages.LoginActivity;
import com.torvavel.kahani.pages.StoryActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message becomes a notification while pref_notify is on. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessangingTest {

    private static RemoteMessage message(String link) {
        Map<String, String> data = new HashMap<>();
        data.put("alert_title", "New story");
        data.put("alert_message", "The Old Banyan Tree is up");
        // The data field carries the link that decides where a tap leads. An empty value is the
        // first round's case.
        data.put("data", link);
        data.put("type", "story");
        return new RemoteMessage(data);
    }

    private static Intent tapOf(Notification notification) {
        // The shadow exposes the Intent wrapped by the PendingIntent, which a real PendingIntent
        // does not reveal.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messageNotifiesOpeningLoginOrItsLinkUntilNotificationsAreSwitchedOff() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        FirebaseMessanging service = Robolectric.setupService(FirebaseMessanging.class);

        // An empty link makes the tap open LoginActivity.
        service.onMessageReceived(message(""));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("New story", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The Old Banyan Tree is up", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.siloute, notification.getSmallIcon().getResId());
        assertEquals(LoginActivity.class.getName(), tapOf(notification).getComponent().getClassName());
        // The raw payload is stored under the notification preference as map text, so its entries
        // appear as key=value.
        assertTrue(new PrefsManager(app).getString("notification").contains("alert_title=New story"));

        manager.cancelAll();
        service.onMessageReceived(message("kahani://story?id=601"));
        Intent link = tapOf(shadowOf(manager).getAllNotifications().get(0));
        assertEquals("kahani://story?id=601", link.getDataString());
        // Resolving against the manifest's filters shows that the kahani link reaches
        // StoryActivity.
        assertEquals(StoryActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        manager.cancelAll();
        // commit writes synchronously, so the very next message already sees notifications off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notify", false).commit();
        service.onMessageReceived(message("kahani://story?id=602"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // With notifications off, no notification is posted, but the payload is still saved.
        assertTrue(new PrefsManager(app).getString("notification").contains("id=602"));
    }
}
