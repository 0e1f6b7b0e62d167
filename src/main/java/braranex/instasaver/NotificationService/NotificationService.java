/*
 * Listens to posted notifications and handles only those from the Instagram package that carry a
 * title and a large icon. For these it stores new messages as chat entries in ChatDatabase and
 * caches the sender picture as a PNG in external storage. It may also post its own notification
 * that opens the chat list. onNotificationPosted fills the shared instance fields (title, content,
 * largeIcon, extras) first, and handleNotification then reads and rewrites title, content and
 * sender from them, so the two must run in that order. A static map keyed by chat title keeps the
 * latest extracted notification, and every posted notification also tries to start the clipboard
 * service.
 */
package braranex.instasaver.NotificationService;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.AllChatActivity;
import braranex.instasaver.MainActivity;
import braranex.instasaver.Services.ClipBoardService;
import braranex.instasaver.models.ChatDatabase;
import braranex.instasaver.settings.notification.NotificationExtractor;
import braranex.instasaver.settings.notification.model.NotificationHolder;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {

    /**
     * Keyed by trimmed chat title; each stored message replaces the entry for its chat, so it
     * holds only the latest extracted notification per chat.
     */
    public static HashMap<String, NotificationHolder> notificationCache = new HashMap<>();
    private static String logTag = "NotificationService";
    Bitmap largeIcon;
    Bundle extras;
    List<NotificationRecord> history;
    String title;
    Context context;
    NotificationRecord record;
    CharSequence text;
    SharedPreferences prefs;
    long postTime;
    boolean popupEnabled;
    String sender;
    /**
     * Last path computed by cacheFileFor, written as a side effect and also returned to
     * saveBitmap.
     */
    File cacheFile;
    /**
     * The text of the notification being handled, empty when it has none.
     */
    String content = "";
    /**
     * Updated only when a notification has ticker text, so otherwise it keeps the previous
     * notification's ticker.
     */
    String ticker = "";
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    ChatDatabase messageStore;
    private NotificationManager notificationManager;

    /**
     * Builds <external storage>/Android/data/braranex.instasaver/.cache/<sender>.png, creating the
     * directory if needed; a sender of "Bo" gives .cache/Bo.png. Returns null when the directory
     * cannot be created, when resolving the canonical paths fails, or when the result lies outside
     * the cache directory, as a sender such as "../x" would.
     */
    private File cacheFileFor(String sender) {
        File directory = new File(Environment.getExternalStorageDirectory() + "/Android/data/braranex.instasaver" + "/.cache");
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }
        File candidate = new File(directory.getPath() + File.separator
                + sender.trim() + ".png");
        try {
            // The trailing separator makes a sibling such as ".cache2/x.png" fail the prefix
            // check.
            String base = directory.getCanonicalPath() + File.separator;
            if (!candidate.getCanonicalPath().startsWith(base)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        cacheFile = candidate;

        return cacheFile;
    }

    /**
     * Writes the bitmap as PNG, replacing any earlier file for that sender; PNG is lossless, so
     * the quality argument has no effect. Failures are only logged.
     */
    private void saveBitmap(Bitmap bitmap, String sender) {
        File file = cacheFileFor(sender.trim());

        if (file == null) {
            Log.d(logTag, "Error creating media file, check storage permissions: ");
            return;
        }

        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(logTag, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(logTag, "Error accessing file: " + e.getMessage());
        }

    }

    /**
     * A title other than "Instagram" is used as the chat name as it is. For "Instagram" the sender
     * is read from the text instead, and follow and new-post notices are dropped: for those it
     * returns false and the notification is not handled any further.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean handleNotification(StatusBarNotification statusBarNotification) {
        if (statusBarNotification.getNotification().tickerText != null) {
            ticker = statusBarNotification.getNotification().tickerText.toString();
        }
        // Log.e rejects a null message with an exception; any exception here returns true before
        // anything is stored.
        try {
            Log.e("InstaSaver_Package", statusBarNotification.getPackageName());
            Log.e("InstaSaver_Ticker", ticker);
            Log.e("InstaSaver_Title", title);
            Log.e("InstaSaver_Text", content);
        } catch (Exception e) {
            return true;
        }

        if (!title.equals("Instagram")) {
            // A comma in the title is taken as a group chat.
            if (title.contains(",")) {
                // Only the part before the first colon is tested, but "to your group" is cut from
                // the whole text: "Al added Bo to your group: hi" becomes "Al added Bo : hi".
                String[] split = content.split(":");
                String first = split[0];
                String second = split.length > 1 ? split[1] : "";
                if (first.contains("to your group")) {
                    String[] split2 = content.split("to your group");
                    content = split2[0].concat(split2[1]);
                }
            }
            // Reads "sender:message": the text after the first colon is the message. For example,
            // "(g) Bo:hey:you" gives sender "(g) Bo" and content "hey:you".
            if (content.startsWith("(")) {
                sender = (content.split(":")[0]);
                content = content.substring(content.indexOf(":") + 1);
                if (content.contains("to your group")) {
                    String[] split2 = content.split("to your group");
                    content = split2[0].concat(split2[1]);

                }
                Log.e("InstaSaver_Split", "" + content);
            }
            // The picture is saved under the trimmed title, the same path showNotification passes
            // as user_icon.
            if (title != null && largeIcon != null) {
                try {
                    saveBitmap(largeIcon, title.trim());
                } catch (Exception e) {
                }
            }


            // A new chat gets a row with the current time; an existing chat has its date bumped
            // only when the text differs from its latest stored message, so a repeated
            // notification leaves the date unchanged.
            try {
                if (!messageStore.hasChatTitle(title.trim())) {
                    messageStore.insertChatTitle(title.trim(), dateFormat.format(new Date()));
                } else {
                    if (!content.equals(messageStore.getLatestMessage(title.trim()))) {
                        messageStore.updateChatTitleDate(dateFormat.format(new Date()), title.trim());
                    }
                }
            } catch (Exception n) {
            }

            try {
                if (title != null) {
                    // The same duplicate check keeps a notification reposted with unchanged text
                    // from being stored or cached again.
                    if (!content.equals(messageStore.getLatestMessage(title.trim()))) {
                        messageStore.insertChatMessage(title.trim(), content.trim(), "0");
                        notificationCache.put(title.trim(), NotificationExtractor.extract(statusBarNotification.getNotification(), statusBarNotification.getPackageName()));
                    }
                }
            } catch (Exception e) {
                // A store failure still returns true, so the caller goes on to broadcast and may
                // show its own notification.
                return true;
            }
        } else {

            if (content.contains("started following you") || content.contains("posted a new")) {
                return false;
            } else {

                // The chat name is the text before the first colon, and text with no colon is used
                // whole. The text itself keeps that prefix unless it starts with "(", so "Bo: hi"
                // is stored as "Bo: hi" under chat "Bo".
                title = extractSender(content);

                if (content.startsWith("(")) {
                    sender = (content.split(":")[0]);
                    content = content.substring(content.indexOf(":") + 1);
                    if (content.contains("to your group")) {
                        String[] split2 = content.split("to your group");
                        content = split2[0].concat(split2[1]);
                    }
                    Log.e("InstaSaver_Split", "" + content);
                }

                if (title != null && largeIcon != null) {
                    try {
                        saveBitmap(largeIcon, title.trim());
                    } catch (Exception e) {
                    }
                }

                try {
                    if (!messageStore.hasChatTitle(title.trim())) {
                        messageStore.insertChatTitle(title.trim(), dateFormat.format(new Date()));
                    } else {
                        if (!content.equals(messageStore.getLatestMessage(title.trim()))) {
                            messageStore.updateChatTitleDate(dateFormat.format(new Date()), title.trim());
                        }
                    }
                } catch (Exception n) {
                }

                try {
                    if (title != null) {
                        if (!content.equals(messageStore.getLatestMessage(title.trim()))) {
                            // In this branch a store failure is swallowed and the method still
                            // returns true.
                            try {
                                messageStore.insertChatMessage(title.trim(), content.trim(), "0");
                                notificationCache.put(title.trim(), NotificationExtractor.extract(statusBarNotification.getNotification(), statusBarNotification.getPackageName()));
                            } catch (Exception f) {
                            }
                        }
                    }
                } catch (Exception e) {
                }

            }
        }
        return true;
    }

    /**
     * Posts under one fixed id, so each call replaces the previous notification instead of adding
     * another. Tapping it opens AllChatActivity in a new, cleared task with the chat title, the
     * cached picture path and Check_Back.
     */
    private void showNotification(final String title, Bitmap largeIcon, String content){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once; the app cannot change a channel's importance after
            // creation, so later calls keep these settings.
            if (notificationManager.getNotificationChannel("foreground_channel_id_insta_msg_saver") == null) {
                String name = getString(R.string.text_value_radio_notification);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel("foreground_channel_id_insta_msg_saver", name, importance);
                mChannel.enableVibration(false);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        Intent appIntent = new Intent(this, AllChatActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appIntent.putExtra("title", title.trim());
        appIntent.putExtra("user_icon", Environment.getExternalStorageDirectory() + "/Android/data/braranex.instasaver" + "/.cache/" + title.trim() + ".png");
        appIntent.putExtra("Check_Back", true);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, which matches the single notification id.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0,
                appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, "foreground_channel_id_insta_msg_saver");
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        // Above KitKat the sender picture is shown with the app logo; on KitKat and below only the
        // status-bar logo is set.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            builder
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.svg_app_logo)
                    .setLargeIcon(largeIcon).setAutoCancel(true);
        } else {
            builder
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.status_bar_logo);
        }
        // Priority takes effect only before Android O; from O the channel's IMPORTANCE_HIGH
        // applies.
        builder.setPriority(Notification.PRIORITY_MAX);

        builder.setContentIntent(pendingNotificationIntent);

        int NOTIFICATION_ID = 855509997;
        if (notificationManager != null) {
            try {
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            } catch (Exception ignore) {

            }
        }


    }


    /**
     * Also stores the result in the sender field. Text with no colon comes back whole, and ""
     * gives "".
     */
    private String extractSender(String content) {
        sender = (content.split(":")[0]);
        return sender;
    }

    /**
     * Sends the implicit braranex.instasaver.USER_ACTION broadcast, with no extras, after each
     * handled message; failures are ignored.
     */
    private void broadcastUserAction() {

        Log.e("BC_", "SENT");
        try {
            Intent broadcastIntent = new Intent("braranex.instasaver.USER_ACTION");
            sendBroadcast(broadcastIntent);
        } catch (Exception e) {
        }
    }

    /**
     * On Android M and later the service is not started without the draw-over-other-apps
     * permission its overlay needs; below M no check is made. Repeated starts of a running service
     * reach its onStartCommand again.
     */
    public void startClipService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }
        startService(new Intent(NotificationService.this, ClipBoardService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The store and notification manager used by handleNotification and showNotification are
        // created here, before any notification is delivered.
        context = getApplicationContext();
        history = new ArrayList<>();
        record = new NotificationRecord();

        messageStore = new ChatDatabase(context);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Runs for every posted notification from any app, before the package filter.
        startClipService();
        String packageName = sbn.getPackageName();
        // text, title and largeIcon are not cleared first, so if a read throws partway, the later
        // fields keep the previous notification's values.
        extras = sbn.getNotification().extras;
        try {
            text = extras.getCharSequence("android.text");
            title = extras.getString("android.title");
            largeIcon = sbn.getNotification().largeIcon;
            // Android fills the deprecated field only for listeners that target an SDK below 23;
            // otherwise the sender picture is in the large Icon.
            if (largeIcon == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sbn.getNotification().getLargeIcon() != null) {
                Drawable drawable = sbn.getNotification().getLargeIcon().loadDrawable(this);
                if (drawable instanceof BitmapDrawable) largeIcon = ((BitmapDrawable) drawable).getBitmap();
            }
            postTime = sbn.getNotification().when;
        } catch (Exception e) {
        }

        // Missing text becomes "", so content is never null in handleNotification.
        content = text != null ? text.toString() : "";

        // Notifications without a title or a readable large icon are ignored entirely, so no
        // message is stored for them.
        if (title != null && largeIcon != null) {
            if ((packageName.contains("com.instagram.android"))) {
                try {
                    // false marks a follow or new-post notice: nothing is broadcast or shown.
                    if (!handleNotification(sbn)) return;
                    broadcastUserAction();

                    // Pop-ups default to on while the snotibtn preference has never been written.
                    prefs = getSharedPreferences("snotibtn", Context.MODE_PRIVATE);
                    popupEnabled = prefs.getBoolean("checked", true);

                    if (popupEnabled) {
                        // Skipped while either app screen is in front, as reported by their static
                        // resumed flags.
                        if (!MainActivity.resumed && !AllChatActivity.resumed) {
                            showNotification(title, largeIcon, content);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }
}
