/*
 * Builds the message screen once in onCreate: the "title" extra picks the chat whose messages
 * ChatDatabase returns, and MessageAdapter binds them while writing into the static date header.
 * onResume and onPause flip the static resumed flag, so other code can tell whether this screen is
 * in front. Both the back key and the back row go through onBackPressed, which may start the chat
 * list before the screen finishes.
 */
package braranex.instasaver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.Activities.ChatsListActivity;
import braranex.instasaver.adapters.MessageAdapter;
import braranex.instasaver.models.ChatDatabase;

/**
 * The messages of one chat. The extras are "title", "user_icon" (a picture path or a drawable id)
 * and "Check_Back", which makes back open the chat list.
 */
public class AllChatActivity extends AppCompatActivity {

    /**
     * True while this screen is in front. NotificationService posts no notification then.
     */
    public static boolean resumed = false;
    /**
     * The date header. MessageAdapter sets it as it binds rows.
     */
    public static TextView dateTextView;

    /**
     * Read once from the intent in onCreate, then used only by onBackPressed.
     */
    private boolean backToChatList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_chat);
        // Assigned before the adapter is made, so the header already exists when MessageAdapter
        // binds its first row. Because the field is static, it holds the view of the most recently
        // created chat screen.
        dateTextView = findViewById(R.id.tv_date_header);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        backToChatList = intent.getBooleanExtra("Check_Back", false);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        // The extra is read untyped because it holds either a path string or a drawable id, and
        // Glide loads both.
        Glide.with(this).load(intent.getExtras().get("user_icon")).into((CircleImageView) findViewById(R.id.iv_user_icon));

        ListView messages = findViewById(R.id.lv_messages);
        // The title extra doubles as the chat key in ChatDatabase.
        messages.setAdapter(new MessageAdapter(this, new ChatDatabase(this).getChatMessages(title)));

        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing the click through onBackPressed gives the back row and the back key the
                // same chat-list rule.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The chat list is started first, and then super finishes this screen, so the list ends up
        // on top.
        if (backToChatList)
            startActivity(new Intent(this, ChatsListActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause, so the flag is false whenever another screen or app is in front.
        resumed = false;
    }
}
