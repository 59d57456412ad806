/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived reads the
 * payload keys alert_title, alert_message and data. It builds a notification only when the
 * pref_notify preference is on. It always stores the raw payload under the notification
 * preference. showNotification chooses the tap target: a URI taken from the data key, or
 * LoginActivity when that key is empty.
 */
package com.torvavel.kahani.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.torvavel.kahani.R;
import com.torvavel.kahani.data.local.PrefsManager;
import com.torvavel.kahani.other.Logger;
import com.torvavel.kahani.pages.LoginActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class FirebaseMessanging extends FirebaseMessagingService {

    private PrefsManager prefs;

    /**
     * The type argument is passed in by onMessageReceived but is not read here; title and message
     * fill both the collapsed text and the expanded BigTextStyle text.
     */
    public void showNotification(Context context, String title, String message, String jumpTarget,String type) {
        NotificationCompat.Builder builder;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;
        // An empty or null data value opens the app at LoginActivity. Any other value is parsed as
        // a URI and opened with ACTION_VIEW, so whichever activity handles that URI receives the
        // tap.
        if (TextUtils.isEmpty(jumpTarget))
            intent = new Intent(getApplicationContext(), LoginActivity.class);
        else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(jumpTarget));
        }

        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target activity instead of
        // stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is always used. With FLAG_UPDATE_CURRENT, a matching pending intent that
        // already exists gets the new data instead of keeping the old one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder = new NotificationCompat.Builder(context);

        builder.setContentTitle(title).
                setSmallIcon(R.drawable.siloute).
                setContentIntent(pendingIntent).
                setContentText(message).
                setDefaults(Notification.DEFAULT_ALL).
                setAutoCancel(true).
                setStyle(new NotificationCompat.BigTextStyle().
                        bigText(message));

        // The id is random in 65..79, since nextInt(15) yields 0..14. A new notification whose id
        // matches one still shown replaces it instead of adding a second entry.
        nm.notify(new Random().nextInt(15) + 65, builder.build());
    }


    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> msg = message.getData();
        Logger.log("MyFirebaseMsgService , pushMessage :: message = " + msg.toString() + " , title = " + msg.get("alert_title"));
        prefs = new PrefsManager(this);
        // The payload is always logged and saved below, whether or not a notification is shown.
        if (prefs.getBoolean("pref_notify")) {
            showNotification(this, msg.get("alert_title"), msg.get("alert_message"), msg.get("data"),msg.get("type"));
        }
        // Only the latest payload is kept; each message overwrites the previous value under this
        // key.
        prefs.putString("notification", message.getData().toString());
    }
}
