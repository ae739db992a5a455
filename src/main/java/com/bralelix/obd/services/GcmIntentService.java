/*
 * Handles incoming cloud messages on the IntentService worker thread. onHandleIntent sorts each
 * intent by message type, turns send-error and deleted-message events straight into a system
 * notification, and routes real messages to checkForAchievement or checkForNotification depending
 * on the "code" inside the "aps" JSON extra. Both check methods take the text from the first
 * present of four extras keys. They skip the text if it matches the first stored entry ignoring
 * case, and otherwise store it with today's date through DatabaseStorage. They then call
 * sendNotification, which opens the matching list activity when tapped.
 */
package com.bralelix.obd.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bralelix.obd.R;
import com.bralelix.obd.activities.ListAchievementsActivity;
import com.bralelix.obd.activities.ListNoficiationsActivity;
import com.bralelix.obd.models.Achievement;
import com.bralelix.obd.models.Notification;
import com.bralelix.obd.receivers.GcmBroadcastReceiver;
import com.bralelix.obd.storage.DatabaseStorage;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * Fixed id passed to notify, so each new notification replaces the one still shown instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    public static final String TAG = "GCM";
    /**
     * Assigned on each sendNotification call.
     */
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // getMessageType classifies the intent as a send error, deleted messages or a normal
        // message; any other type falls through all three branches and only completes the wakeful
        // intent.
        String messageType = gcm.getMessageType(intent);
        // Intents with no extras are not processed but still reach completeWakefulIntent at the
        // end.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString(), true);
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " +
                        extras.toString(), true);
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                Log.e("msg", "msg : " + extras);

                if (extras.containsKey("aps")) {
                    String value = "";
                    String aps = extras.getString("aps");
                    JSONObject json;
                    try {
                        // A malformed aps string ends handling without storing or showing
                        // anything; the wakeful intent is still completed before returning.
                        json = new JSONObject(aps);
                    } catch (Exception e) {
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                        return;
                    }
                    Iterator<String> iter = json.keys();
                    // Stops at the first "code" key, so value keeps the empty string when aps has
                    // none. Example: {"code":"1"} leads to checkForAchievement, while {"code":"2"}
                    // or {} leads to checkForNotification.
                    while (iter.hasNext()) {
                        String key = iter.next();

                        try {
                            if (key.equals("code")) {
                                value = json.getString(key);
                                break;
                            }
                        } catch (JSONException e) {
                            GcmBroadcastReceiver.completeWakefulIntent(intent);
                            return;
                        }
                    }
                    // El codigo "1" indica un logro; cualquier otro, una notificacion
                    if (value.equals("1")) {
                        checkForAchievement(extras);
                    }
                    else {
                        checkForNotification(extras);
                    }
                } else {
                    checkForNotification(extras);
                }
            }
        }
        // Reached by every path that does not return early; both early returns call it themselves,
        // so each path completes the intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Text comes from the first present key in the order msg, msg_texto, msg_averia, mp_message.
     * With none present, msg stays empty: a row may still be stored, but sendNotification shows
     * nothing.
     */
    private void checkForAchievement(Bundle extras) {
        String msg = "";

        if (extras.containsKey("msg")) {
            msg = extras.getString("msg");
            Log.d("not", "msg");
        } else if (extras.containsKey("msg_texto")) {
            msg = extras.getString("msg_texto");
            Log.d("not", "msg_texto");
        } else if (extras.containsKey("msg_averia")) {
            msg = extras.getString("msg_averia");
            Log.d("not", "msg_averia");
        } else if (extras.containsKey("mp_message")) {
            msg = extras.getString("mp_message");
        }

        DatabaseStorage dbService = new DatabaseStorage(this);
        ArrayList<Achievement> listAchievement = dbService.getAchievements();
        if (listAchievement.size() > 0) {
            Achievement firstAchievement = listAchievement.get(0);

            // Only the first entry of the returned list is compared, ignoring case, so "Done"
            // after "DONE" is dropped, while a repeat of any other stored entry is stored again.
            if (firstAchievement.getMsg().equalsIgnoreCase(msg)) {
                return;
            }
        }

        Achievement achievement = new Achievement();
        achievement.setMsg(msg);

        // Stored as text with two-digit day and month and a four-digit year joined by slashes, in
        // the device's default time zone.
        SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
        Date now = new Date();
        String date = formatDate.format(now);
        achievement.setDate(date);
        dbService.insertAchievement(achievement);

        // false selects ListAchievementsActivity as the tap target.
        sendNotification(msg, false);
    }

    /**
     * Same key order, duplicate check and date format as checkForAchievement, but against the
     * stored notifications, and the tap opens ListNoficiationsActivity.
     */
    private void checkForNotification(Bundle extras) {
        String msg = "";

        if (extras.containsKey("msg")) {
            msg = extras.getString("msg");
            Log.d("not", "msg");
        } else if (extras.containsKey("msg_texto")) {
            msg = extras.getString("msg_texto");
            Log.d("not", "msg_texto");
        } else if (extras.containsKey("msg_averia")) {
            msg = extras.getString("msg_averia");
            Log.d("not", "msg_averia");
        } else if (extras.containsKey("mp_message")) {
            msg = extras.getString("mp_message");
        }

        DatabaseStorage dbService = new DatabaseStorage(this);
        ArrayList<Notification> listNotification = dbService.getNotifications();
        if (listNotification.size() > 0) {
            Notification firstNotification = listNotification.get(0);

            if (firstNotification.getMsg().equalsIgnoreCase(msg)) {
                return;
            }
        }

        SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
        Date now = new Date();
        String date = formatDate.format(now);

        Notification not = new Notification();
        not.setDate(date);
        not.setMsg(msg);
        dbService.insertNotification(not);

        sendNotification(msg, true);

        Log.i(TAG, "Received: " + extras.toString());
    }

    /**
     * Null or empty text shows nothing. isNotification picks which list activity the tap opens;
     * both kinds share NOTIFICATION_ID, so an achievement replaces a shown notification and the
     * other way round.
     */
    private void sendNotification(String msg, boolean isNotification) {
        if ((msg != null) && (!msg.equals(""))) {
            mNotificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent;
            if (isNotification) {
                notificationIntent = new Intent(this, ListNoficiationsActivity.class);
            } else {
                notificationIntent = new Intent(this, ListAchievementsActivity.class);
            }

            // CLEAR_TOP with SINGLE_TOP reuses a running instance of the list activity and removes
            // activities above it, rather than stacking a new copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and no flags, the two target classes still get separate
            // PendingIntents because their components differ, while a repeat for the same class
            // gets the existing one back.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Auto-cancel removes the notification once tapped; BigTextStyle lets long text expand
            // past the single content line.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_notificaciones)
                            .setContentTitle(getText(R.string.notification_title_normaltracker))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setAutoCancel(true)
                            .setContentText(msg).setSound(soundUri);

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }
}
