/*
 * Shows the saved chat titles as a searchable list, newest first, and lets the user open a chat,
 * delete selected chats or erase all of them. onCreate calls setupViews, which wires the toolbar,
 * registers a broadcast receiver and starts reloadChats. Every reload, whether from startup, a
 * broadcast, a deletion or an erase, rescans the media cache folder, then reads, sorts and
 * deduplicates titles from ChatDatabase on a background thread, and finally builds a fresh
 * ChatListAdapter on the main thread. That adapter is shared by search filtering, item clicks and
 * the multi-select action mode, which stores selectedPositions and actionMode for confirmDelete
 * and clearSelection to use. A notification on/off flag is kept in shared preferences and shown as
 * a bell icon.
 */
package braranex.instasaver.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.AllChatActivity;
import braranex.instasaver.ads.AdManager;
import braranex.instasaver.adapters.ChatListAdapter;
import braranex.instasaver.callback.ResultCallback;
import braranex.instasaver.models.CacheDir;
import braranex.instasaver.models.ChatDatabase;
import braranex.instasaver.models.ChatItem;
import braranex.instasaver.settings.AppUtils;

public class ChatsListActivity extends AppCompatActivity {

    /**
     * Created in setupViews before the first reloadChats, and read on background threads by
     * reloadChats and by the erase-all task.
     */
    public ChatDatabase chatRepo;
    /**
     * Receives a brand-new adapter at the end of every reload.
     */
    public ListView chatList;
    /**
     * Replaced on a background thread in reloadChats and handed to the adapter. After a reload it
     * holds at most one item per title.
     */
    private List<ChatItem> chats;
    /**
     * Written only by the date comparator inside reloadChats.
     */
    private Date firstDate, secondDate;
    /**
     * Null until the first reload finishes, which is why the search watcher and refreshAdapter
     * check for null; list clicks and selections can only happen once an adapter has been set.
     */
    private ChatListAdapter adapter;
    /**
     * Raw listing of the cache folder from the last scan; only the paths built from it in
     * mediaPaths are passed on.
     */
    private File[] mediaFiles;
    /**
     * Absolute paths of the files in CacheDir.cacheDir, rebuilt as a new list by each
     * scanMediaFolder and handed to every new ChatListAdapter; empty when the folder is missing.
     */
    private ArrayList<String> mediaPaths = new ArrayList<>();


    /**
     * Filters on every keystroke, passing the whole current text to the adapter each time; text
     * typed before the first reload finishes is not applied because adapter is still null.
     */
    private void addSearchWatcher(EditText searchBox) {
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                if (adapter != null)
                    adapter.filter(s.toString());
            }
        });
    }

    /**
     * Order matters here: chatRepo and chatList must be assigned before reloadChats runs, because
     * its background step and onPostExecute use both, and the receiver is registered before the
     * first reload so a broadcast arriving in between also triggers one.
     */
    private void setupViews(final Context context) {

        RelativeLayout popupButton = findViewById(R.id.rl_dots);

        EditText searchBox = findViewById(R.id.et_search);
        AppUtils.hideKeyboardOnFocusLoss(searchBox);
        addSearchWatcher(searchBox);

        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(popupButton);
            }
        });

        // Reads the stored notification flag right away so the bell icon is correct before any
        // tap.
        setupNotiButton();
        scanMediaFolder();
        chatRepo = new ChatDatabase(context);
        chatList = findViewById(R.id.listviewchat);

        // Any broadcast with this action reloads the list, so new chats appear while the screen is
        // open. onDestroy unregisters it.
        if (context != null) {
            context.registerReceiver(chatReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    reloadChats(context);
                }

            }, new IntentFilter("braranex.instasaver.USER_ACTION"));
        }

        // First load; rows appear only when this task's onPostExecute sets the adapter.
        reloadChats(context);

        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Passes the chat name and its avatar as extras. findAvatarPath returns either a
                // String path or a value cast to int, so the "user_icon" extra carries whichever
                // type came back; any exception here is swallowed and no screen opens.
                Intent chatIntent = new Intent(context, AllChatActivity.class);
                try {
                    chatIntent.putExtra("title", adapter.getChatName(position));

                    Object icon = adapter.findAvatarPath(adapter.getChatName(position));

                    if (icon instanceof String) {
                        chatIntent.putExtra("user_icon", (String) icon);
                    } else {
                        chatIntent.putExtra("user_icon", (int) icon);
                    }

                    startActivity(chatIntent);
                } catch (Exception e) {
                }
            }
        });

        // A long press starts a contextual action mode. Each toggle or select all replaces
        // selectedPositions with the list the adapter returns, and its size becomes the action bar
        // title.
        chatList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        chatList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            int selectionCount = 0;

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                Log.e("Position", item.getTitle() + "");
                switch (item.getItemId()) {

                    case R.id.delete:
                        // Deletion waits for the dialog; if confirmed, the mode stays open until
                        // the reload that follows calls clearSelection, and if cancelled it stays
                        // open.
                        confirmDelete(context);
                        break;

                    case R.id.select_all:
                        // Select all replaces the selection with every position from the adapter,
                        // so twelve chats give the title "12".
                        selectedPositions = adapter.selectAll();
                        mode.setTitle("" + selectedPositions.size());
                        break;
                }

                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Saved so clearSelection, onPause and each reload can close the mode from outside
                // this listener.
                actionMode = mode;
                mode.getMenuInflater().inflate(R.menu.menu_delete_chat, menu);
                // The menu resource also has a share item, which this screen hides; only delete
                // and select all are handled above.
                menu.findItem(R.id.share).setVisible(false);
                selectionCount = 0;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs whenever the mode ends, including after actionMode.finish() in
                // clearSelection, so the adapter's marks are cleared on every exit route.
                clearSelection();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {

                selectedPositions = adapter.toggleSelection(position);
                mode.setTitle("" + selectedPositions.size());
                Log.e("Position", position + "");
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed on refresh.
                return false;
            }
        });
    }

    /**
     * Deletes only after the positive button. The callback ignores isSuccess and message and
     * reloads either way, so the list is rebuilt from whatever the database then holds.
     */
    private void confirmDelete(final Context context) {

        AppUtils.showAlert(context, "Confirm!", "Are you sure to delete selected chats?", "DELETE", "CANCEL", true, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The list passed here holds chat names from getChatName, one per selected
                    // position.
                    AppUtils.deleteChats(context, getSelectedPaths(), new ResultCallback() {
                        @Override
                        public void onResult(boolean isSuccess, String message) {

                            reloadChats(context);
                        }
                    });
                }
            }
        });
    }

    private void showBannerAd() {
        AdManager adsMgr = new AdManager(ChatsListActivity.this);
        adsMgr.loadBanner((RelativeLayout) findViewById(R.id.rl_ad_view));
    }

    /**
     * Maps each selected position to its chat name through the adapter, keeping the selection
     * order; positions [0, 3] become the names shown in rows 0 and 3.
     */
    private ArrayList<String> getSelectedPaths() {

        ArrayList<String> pathList = new ArrayList<>();
        for (Integer i : selectedPositions) {
            pathList.add(adapter.getChatName(i));
        }

        return pathList;
    }

    /**
     * Does nothing until an action mode has been created; afterwards it finishes the saved mode
     * and clears the adapter's marks. Called from onPause and after every reload.
     */
    private void clearSelection() {
        if (actionMode != null) {
            actionMode.finish();
            adapter.clearSelection();
        }
    }

    /**
     * Each dialog button writes the flag directly; dismissing the dialog without a choice leaves
     * the stored value as it was.
     */
    private void setupNotiButton() {

        notiIcon = findViewById(R.id.img_noti);
        loadNotiState();
        findViewById(R.id.rl_noti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(ChatsListActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(ChatsListActivity.this);
                }

                builder.setTitle(Html.fromHtml("<font color='#6c63ff'>Notification Settings</font>"))
                        .setMessage("You can turn on off " + getString(R.string.app_name) + " chat notifications!")
                        .setPositiveButton("Turn On", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveNotiState(true);
                            }
                        })
                        .setNegativeButton("Turn Off", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveNotiState(false);
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
                // getButton is called after show() because the dialog's buttons exist only once it
                // has been shown.
                Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeBtn.setTextColor(getResources().getColor(R.color.colorPurple));
                Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveBtn.setTextColor(getResources().getColor(R.color.colorPurple));
            }
        });
    }

    private void loadNotiState() {

        // Defaults to true, so notifications count as on until the user turns them off; the
        // "snotibtn" file and "checked" key must match saveNotiState.
        boolean is_checked = getSharedPreferences("snotibtn", Context.MODE_PRIVATE).getBoolean("checked", true);
        notiIcon.setImageDrawable(is_checked ? getResources().getDrawable(R.drawable.svg_noti_active) :
                getResources().getDrawable(R.drawable.svg_noti_unactive));
    }

    /**
     * Assigned in setupNotiButton just before loadNotiState, which needs it.
     */
    private ImageView notiIcon;

    /**
     * apply() writes in the background; the icon is updated from the argument rather than by
     * rereading the preferences.
     */
    private void saveNotiState(boolean state) {

        SharedPreferences.Editor notipref =
                getSharedPreferences("snotibtn", Context.MODE_PRIVATE).edit();

        notipref.putBoolean("checked", state);
        notipref.apply();

        notiIcon.setImageDrawable(state ? getResources().getDrawable(R.drawable.svg_noti_active) :
                getResources().getDrawable(R.drawable.svg_noti_unactive));
    }

    /**
     * Splits a reload over three steps: the media scan on the main thread in onPreExecute, the
     * database read, sort and dedup in doInBackground, and adapter creation back on the main
     * thread in onPostExecute. Each call starts a new task, and whichever finishes last decides
     * what the list shows.
     */
    @SuppressLint("StaticFieldLeak")
    public void reloadChats(final Context context) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                scanMediaFolder();
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // chats is reassigned here off the main thread and read again in onPostExecute.
                chats = chatRepo.getAllChatTitles();
                AppUtils.logDebug(chats.size() + "");

                // Newest chats first
                Collections.sort(chats, new Comparator() {

                    private int compareByDate(ChatItem object1, ChatItem object2) {
                        // Dates are expected as text in this pattern. If either item's date is
                        // null, the pair counts as equal and keeps its relative order.
                        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        if ((object1.getDate() != null) && (object2.getDate() != null)) {
                            try {
                                firstDate = format.parse(object1.getDate());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            try {
                                secondDate = format.parse(object2.getDate());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            return 0;
                        }

                        // Comparing second against first gives newest first: if the first item is
                        // from Monday and the second from Tuesday, the result is positive and the
                        // Tuesday item moves ahead.
                        return secondDate.compareTo(firstDate);
                    }

                    // The comparator is raw, so both arguments are cast to ChatItem before
                    // comparing.
                    public int compare(Object ob1, Object ob2) {
                        ChatItem object1 = (ChatItem) ob1;
                        ChatItem object2 = (ChatItem) ob2;
                        return compareByDate(object1, object2);
                    }
                });

                // Keeps the first item seen for each title, which after the sort is normally the
                // newest; titles A(newest), B, A become A, B. The linear containsTitle lookup
                // makes this quadratic in the number of items.
                List<ChatItem> newList = new ArrayList<>();
                for (int i = 0; i < chats.size(); i++) {
                    if (!containsTitle(chats.get(i).getTitle(), newList)) {
                        newList.add(chats.get(i));
                    }
                }
                chats = newList;
                return null;
            }

            // Compares titles with equals, so "Alice" and "alice" count as different chats.
            private boolean containsTitle(String title, List<ChatItem> newList) {
                for (int i = 0; i < newList.size(); i++) {
                    if (newList.get(i).getTitle().equals(title)) {
                        return true;
                    }
                }

                return false;
            }

            protected void onPostExecute(Void result) {
                try {
                    // A new adapter is built each time instead of updating the old one, so any
                    // filter set through the old adapter does not carry over; clearSelection then
                    // ends any open action mode.
                    adapter = new ChatListAdapter(context, R.layout.rowforallwhatsapptitleactivity, chats, mediaPaths);
                    chatList.setAdapter(adapter);

                    AppUtils.logDebug("AdapterSet" + adapter.getCount());
                    refreshAdapter();
                    clearSelection();
                } catch (Exception e) {
                }
                super.onPostExecute(result);
            }

        }.execute();
    }

    /**
     * Inflates the main menu with its purchase item hidden. The erase-all item asks for
     * confirmation in a dialog that back and outside touches cannot dismiss, so the user must pick
     * Yes or No; any item not matched by a case just returns true.
     */
    public void showPopupMenu(RelativeLayout view) {

        PopupMenu popup = new PopupMenu(ChatsListActivity.this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_main, popup.getMenu());
        popup.getMenu().findItem(R.id.nav_purchase).setVisible(false);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @SuppressLint("StaticFieldLeak")
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.nav_purchase:
                        AppUtils.sendIapBroadcast(ChatsListActivity.this);
                        return true;
                    case R.id.nav_delete:

                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(ChatsListActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(ChatsListActivity.this);
                        }
                        builder.setTitle(Html.fromHtml("<font color='#6c63ff'>Erase All?</font>"))
                                .setMessage("Are you sure you want to erase all chat history?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... voids) {
                                                // Both tables are cleared on a background thread;
                                                // the reload and toast wait in onPostExecute, which
                                                // runs only after both clears return.
                                                chatRepo.clearChatTitles();
                                                chatRepo.clearChatMessages();
                                                return null;
                                            }

                                            protected void onPostExecute(Void result) {

                                                reloadChats(ChatsListActivity.this);
                                                Toast.makeText(ChatsListActivity.this, "All Chat Cleared", Toast.LENGTH_SHORT).show();
                                                super.onPostExecute(result);
                                            }

                                        }.execute();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        alert.setCancelable(false);
                        alert.setCanceledOnTouchOutside(false);
                        Button negativeBtn1 = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                        negativeBtn1.setTextColor(getResources().getColor(R.color.colorPurple));
                        Button positiveBtn1 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        positiveBtn1.setTextColor(getResources().getColor(R.color.colorPurple));
                        return true;
                    default:
                        return true;
                }
            }
        });

        popup.show();
    }

    /**
     * Rebuilds mediaPaths as a new list rather than clearing it, so an adapter built earlier keeps
     * the old list object unchanged. A missing or non-directory cache folder leaves the list
     * empty, and file order is whatever listFiles returns.
     */
    public void scanMediaFolder() {

        mediaPaths = new ArrayList<>();

        File directory = CacheDir.cacheDir;

        if (directory.isDirectory()) {
            mediaFiles = directory.listFiles();

            for (File mediaFile : mediaFiles) {
                mediaPaths.add(mediaFile.getAbsolutePath());
            }
        }
    }

    /**
     * Posts to the current thread's looper with a 100 ms delay; the runnable only reads the
     * adapter's count when an adapter exists.
     */
    public void refreshAdapter() {

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (adapter != null)
                    adapter.getCount();
            }
        }, 100);
    }

    /**
     * Set when the action mode is created; null before the first long press.
     */
    private ActionMode actionMode;
    /**
     * Replaced by each toggle or select all; getSelectedPaths reads it when a delete is confirmed.
     */
    private List<Integer> selectedPositions;
    /**
     * Registered on this activity in setupViews and unregistered in onDestroy.
     */
    private BroadcastReceiver chatReceiver;

    /**
     * The layout must be set before setupViews, which looks up views by id; the banner then loads
     * into rl_ad_view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats_list);
        setupViews(this);
        showBannerAd();
    }

    /**
     * Leaving the screen ends any multi-select, so a half-made selection is dropped when another
     * screen opens.
     */
    @Override
    protected void onPause() {
        super.onPause();
        clearSelection();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in setupViews, which used this same activity as
        // context.
        unregisterReceiver(chatReceiver);
    }
}
