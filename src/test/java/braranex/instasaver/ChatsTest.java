/*
 * These Robolectric tests feed built StatusBarNotifications straight into NotificationService.
 * They then check what ChatDatabase stored, which broadcasts and notifications went out, and how
 * ChatsListActivity, ChatListAdapter and AllChatActivity show the result. setUp clears both static
 * resumed flags and creates a fresh service for each test. The helpers read messages and chat
 * titles back from the database and list the notifications posted through the shadow
 * NotificationManager. await alternates idling the main looper with short sleeps, so that
 * background loads in the list can finish.
 */
package braranex.instasaver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.Activities.ChatsListActivity;
import braranex.instasaver.NotificationService.NotificationService;
import braranex.instasaver.adapters.ChatListAdapter;
import braranex.instasaver.models.ChatDatabase;
import braranex.instasaver.models.ChatItem;
import braranex.instasaver.models.ChatMessage;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    private Application app;
    private NotificationService svc;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The flags are static and survive from one test to the next, so a test that left one true
        // would silence notifications in the following test.
        MainActivity.resumed = false;
        AllChatActivity.resumed = false;
        // Only create() runs. The tests call the service directly instead of binding it as a
        // listener.
        svc = Robolectric.buildService(NotificationService.class).create().get();
    }

    private void post(String title, String text) throws Exception {
        // Defaults to the Instagram package, whose posts are captured. captureRules shows that
        // another package is ignored.
        post("com.instagram.android", title, text);
    }

    private void post(String pkg, String title, String text) throws Exception {
        // The short pause gives each post a distinct System.currentTimeMillis, so ordering by time
        // is unambiguous.
        Thread.sleep(3);
        Notification n = new Notification.Builder(app, "dm").setContentTitle(title).setContentText(text)
                .setLargeIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).build();
        // Asserts that the legacy largeIcon field stays null, so the service can reach the picture
        // only through the Icon set by setLargeIcon.
        assertNull(n.largeIcon);
        // The arguments are id 1, no tag, uid, pid and score of 0, the current user, and the
        // current time as the post time.
        svc.onNotificationPosted(new StatusBarNotification(pkg, pkg,
                1, null, 0, 0, 0, n, Process.myUserHandle(), System.currentTimeMillis()));
    }

    private List<String> texts(String title) {
        List<String> out = new ArrayList<>();
        for (ChatMessage m : new ChatDatabase(app).getChatMessages(title)) out.add(m.getMessage());
        return out;
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (ChatItem c : new ChatDatabase(app).getAllChatTitles()) out.add(c.getTitle());
        return out;
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 s, before the final assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs anything posted during the final sleep before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void captureStoresChatsCachesPictureAndNotifies() throws Exception {
        post("Ann", "hello");
        post("Bob", "hey");
        // For a post titled "Instagram", the sender before the colon names the chat, Cid, while
        // the stored text keeps the whole "Cid: yo".
        post("Instagram", "Cid: yo");
        // Chats come back in the order they were first captured.
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), titles());
        assertEquals(Arrays.asList("hello"), texts("Ann"));
        assertEquals(Arrays.asList("Cid: yo"), texts("Cid"));
        // Each sender's picture is cached here as <title>.png, and the same path is what the
        // notification passes as user_icon.
        String png = Environment.getExternalStorageDirectory() + "/Android/data/braranex.instasaver/.cache/";
        assertTrue(new File(png + "Ann.png").length() > 0);
        assertTrue(new File(png + "Cid.png").length() > 0);
        // Every captured message is announced with the USER_ACTION broadcast, which the chat list
        // listens for.
        assertEquals("braranex.instasaver.USER_ACTION", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The notification's intent opens AllChatActivity for the latest chat, Cid, with its
        // cached picture.
        Intent open = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        assertEquals(AllChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Cid", open.getStringExtra("title"));
        assertEquals(png + "Cid.png", open.getStringExtra("user_icon"));
    }

    @Test
    public void captureRules() throws Exception {
        // The asserts below trace these rules. The "added to your group" text becomes "Ann added :
        // hi". A "(g) Bo:" prefix is cut at its first colon only, so "hey:you" and "at 10:30:15"
        // keep their own colons. The repeated post is stored once. For an "Instagram" title, "(g)
        // Cy" becomes the chat name.
        post("Ann, Bob", "Ann added to your group: hi");
        post("Ann, Bob", "(g) Bo:hey:you");
        post("Ann, Bob", "(g) Bo:hey:you");
        post("Ann, Bob", "(g) Bo: at 10:30:15");
        post("Ann, Bob", "(g) Bo: ok");
        post("Instagram", "(g) Cy: yo");
        assertEquals(Arrays.asList("Ann added : hi", "hey:you", "at 10:30:15", "ok"), texts("Ann, Bob"));
        assertEquals(Arrays.asList("yo"), texts("(g) Cy"));
        // Counted before the ignored posts, so the later assert proves that those posts sent no
        // broadcast.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        ((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).cancelAll();
        // Follow and photo alerts from Instagram, and any post from another package, are dropped.
        // They add no chat, send no broadcast and post no notification.
        post("Instagram", "Zed started following you");
        post("Instagram", "Zed posted a new photo");
        post("com.example.other", "Eve", "hi");
        assertEquals(Arrays.asList("Ann, Bob", "(g) Cy"), titles());
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
        assertTrue(posted().isEmpty());
    }

    @Test
    public void notificationSuppressedWhileAppInFront() throws Exception {
        // Either screen being in front suppresses the notification, but the message is still
        // stored.
        MainActivity.resumed = true;
        post("Ann", "one");
        MainActivity.resumed = false;
        AllChatActivity.resumed = true;
        post("Ann", "two");
        assertTrue(posted().isEmpty());
        assertEquals(Arrays.asList("one", "two"), texts("Ann"));
    }

    private String row(ListView lv, int pos, int id) throws Exception {
        View v = lv.getAdapter().getView(pos, null, lv);
        // A row fills its last-message text after a background read, so every field read waits for
        // that text first.
        await(() -> ((TextView) v.findViewById(R.id.tv_last_message)).length() > 0);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void chatListShowsSearchesOpensDeletesAndToggles() throws Exception {
        post("Ann", "hello");
        ActivityController<ChatsListActivity> ctl = Robolectric.buildActivity(ChatsListActivity.class).setup();
        ChatsListActivity a = ctl.get();
        ListView lv = a.findViewById(R.id.listviewchat);
        // The adapter arrives after a background load, so the test waits for it before posting
        // more.
        await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        // A post made while the list is open appears without reopening the list, through the
        // USER_ACTION broadcast.
        post("Bob", "hey");
        await(() -> lv.getAdapter().getCount() == 2);
        // The newest chat comes first, so Bob is at row 0.
        assertEquals("Bob", row(lv, 0, R.id.tv_chat_name));
        assertEquals("hey", row(lv, 0, R.id.tv_last_message));
        assertEquals("hello", row(lv, 1, R.id.tv_last_message));
        // The list date is a 12-hour time with no leading zero, such as 3:07 PM.
        assertTrue(row(lv, 1, R.id.tv_date).matches("\\d+:\\d\\d [AP]M"));

        ((EditText) a.findViewById(R.id.et_search)).setText("An");
        // Typing filters the rows at once, with no extra idle.
        assertEquals(1, lv.getAdapter().getCount());
        // After filtering, position 0 is Ann, so the click opens her chat.
        lv.performItemClick(null, 0, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(AllChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Ann", open.getStringExtra("title"));
        ((EditText) a.findViewById(R.id.et_search)).setText("");

        // Checking an item starts the list's multi-choice action mode. ListView does not expose
        // that mode, so the test reads it by reflection.
        lv.setItemChecked(1, true);
        ActionMode mode = ReflectionHelpers.getField(lv, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        // The delete action asks for confirmation, and the positive button removes the checked row
        // 1, which is Ann.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Bob", ((ChatListAdapter) lv.getAdapter()).getChatName(0));

        // Delete in the dots menu removes every chat, also after a confirmation.
        a.findViewById(R.id.rl_dots).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.nav_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> lv.getAdapter().getCount() == 0);
        assertTrue(titles().isEmpty());

        // The bell asks about notifications. The negative answer stores false under "checked" in
        // "snotibtn", and after that captures are still stored but not notified.
        a.findViewById(R.id.rl_noti).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("snotibtn", 0).getBoolean("checked", true));
        ((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).cancelAll();
        post("Cid", "later");
        assertTrue(posted().isEmpty());
        assertEquals(Arrays.asList("later"), texts("Cid"));

        // A closed list stops listening for captured messages.
        ctl.destroy();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            assertFalse(w.getIntentFilter().hasAction("braranex.instasaver.USER_ACTION"));
    }

    @Test
    public void filterAndSelectionRules() {
        // Dates are null because filtering and selection use only the titles.
        ChatListAdapter ad = new ChatListAdapter(app, R.layout.rowforallwhatsapptitleactivity,
                Arrays.asList(new ChatItem("Ann", null), new ChatItem("Bob", null), new ChatItem("Anna", null)), new ArrayList<>());
        ad.filter("Ann");
        // A filter that matches nothing leaves the earlier result in place, so after "Ann" and
        // then "zzz" the rows are still Ann and Anna.
        ad.filter("zzz");
        assertEquals(Arrays.asList(0, 1), ad.selectAll());
        assertEquals("Anna", ad.getChatName(1));
        // A blank filter, spaces included, brings back all three items.
        ad.filter("  ");
        assertEquals(3, ad.getCount());
        ad.toggleSelection(2);
        ad.toggleSelection(0);
        // The three toggles select 2, select 0, then unselect 2. selectAll afterwards still lists
        // every position.
        assertEquals(Arrays.asList(1), ad.toggleSelection(2));
        assertEquals(Arrays.asList(0, 1, 2), ad.selectAll());
    }

    @Test
    public void chatViewShowsMessagesOfTheNotifiedChat() throws Exception {
        post("Ann", "hello");
        post("Ann", "again");
        // The chat view is opened with the notification's own saved intent, just as a tap would
        // open it.
        Intent open = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        AllChatActivity a = Robolectric.buildActivity(AllChatActivity.class, open).setup().get();
        // setup() runs through onResume, which sets the static flag.
        assertTrue(AllChatActivity.resumed);
        assertEquals("Ann", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        ListAdapter ad = ((ListView) a.findViewById(R.id.lv_messages)).getAdapter();
        assertEquals(2, ad.getCount());
        View row = ad.getView(1, null, null);
        assertEquals("again", ((TextView) row.findViewById(R.id.textview_message)).getText().toString());
        // Message times use a two-digit hour, such as 09:05 PM, unlike the list's 3:07 PM.
        assertTrue(((TextView) row.findViewById(R.id.textviewtime)).getText().toString().matches("\\d\\d:\\d\\d [AP]M"));
        // The header holds a three-letter month, a two-digit day, a comma and a four-digit year,
        // with no space after the comma. The adapter writes it while binding a row.
        assertTrue(AllChatActivity.dateTextView.getText().toString().matches("[A-Z][a-z]{2} \\d\\d,\\d{4}"));
        a.findViewById(R.id.rl_back).performClick();
        // Opened from a notification, back starts the chat list, so the notification's intent must
        // carry Check_Back.
        assertEquals(ChatsListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
