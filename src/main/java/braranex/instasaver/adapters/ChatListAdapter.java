/*
 * List adapter for chat rows: each row shows a chat name, its newest message and time, a profile
 * photo and a selection overlay. It keeps two lists: allChats as given and chats as currently
 * shown, and filter switches between them. Selection is a list of row positions kept by selectAll,
 * toggleSelection and clearSelection. getView reads the newest message and date from ChatDatabase
 * on a background task. It loads the photo with Glide from a file whose name matches the chat, or
 * the app logo when none does.
 */
package braranex.instasaver.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.models.ChatDatabase;
import braranex.instasaver.models.ChatItem;

public class ChatListAdapter extends ArrayAdapter<ChatItem>
{
    private final Context context;
    /**
     * Full paths of profile photos. A file matches a chat when its name, minus the last four
     * characters (such as ".jpg"), equals the chat name.
     */
    private final ArrayList<String> filePaths;
    /**
     * This is what getCount and getView read: either the same list as allChats or a filtered copy
     * of it.
     */
    private List<ChatItem> chats;
    /**
     * The full list from the constructor, which the ArrayAdapter superclass also holds. filter
     * always searches this list.
     */
    private List<ChatItem> allChats;
    private LayoutInflater inflater;
    /**
     * Positions index into chats, so they name rows of the current filter result, not of allChats.
     */
    private List<Integer> selectedPositions = new ArrayList<Integer>();
    private int layoutResourceId;


    /**
     * The index is into the shown list, so after filtering it names the filtered row.
     */
    public String getChatName(int index)
    {
        return chats.get(index).getName();
    }

    public ChatListAdapter(final Context context, int layoutResourceId, List<ChatItem> chats, ArrayList<String> filePaths)
    {
        super(context, layoutResourceId, chats);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.allChats = chats;
        this.chats=chats;
        this.filePaths=filePaths;
        chatDatabase = new ChatDatabase(this.context);
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<Integer> selectAll()
    {
        // A new list replaces the old one. The returned list is the adapter's own, and
        // toggleSelection later changes that same object.
        selectedPositions = new ArrayList<>();
        for(int i = 0; i < getCount(); i++)
        {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
        return selectedPositions;
    }

    public List<Integer> toggleSelection(int position)
    {
        if (selectedPositions.contains(position))
        {
            // The cast makes remove(Object) drop the value rather than remove(int) drop the
            // element at that index. For example, with [5] and position 5, remove(int) would go
            // out of range.
            selectedPositions.remove((Integer)position);
        }

        else
        {
        selectedPositions.add(position);
        }
        notifyDataSetChanged();
        return selectedPositions;
    }

    public void clearSelection() {
        selectedPositions = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void filter(String query)
    {
        // A blank or whitespace-only query restores the full list.
        if(query.trim().isEmpty())
        {
            chats=allChats;
            notifyDataSetChanged();
            return;
        }
        List<ChatItem> chatsTmp = new ArrayList<>();
    	for (ChatItem temp_data : allChats) 
    	{
            // This is a case-sensitive substring match on the chat name.
            if(temp_data.getName().contains(query))
            {
                chatsTmp.add(temp_data);
            }
		}

        // When nothing matches, chats keeps its previous contents, so the rows on screen do not
        // change.
        if (chatsTmp.size() > 0)
        {
            chats = chatsTmp;
            notifyDataSetChanged();
        }
    }
    @Override
    public int getCount()
    {
        return chats == null ? 0 : chats.size();
    }
    
    @SuppressLint({"SdCardPath", "ViewHolder", "SetTextI18n"})
	@Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        
        ChatViewHolder holder = new ChatViewHolder();
        
        
        
        // A new row is inflated on every call and convertView is ignored, so each call also gets a
        // fresh holder.
        convertView=inflater.inflate(layoutResourceId, null);
        
        holder.nameText=convertView.findViewById(R.id.tv_chat_name);
        holder.avatar=convertView.findViewById(R.id.iv_circle);
        holder.lastMessageText = convertView.findViewById(R.id.tv_last_message);
        holder.dateText = convertView.findViewById(R.id.tv_date);

        RelativeLayout selection = convertView.findViewById(R.id.chat_selection_overlay);

        // The overlay follows selectedPositions for this row's position.
        if (selectedPositions.contains(position))
        {
            selection.setVisibility(View.VISIBLE);

            Log.e("Selection007:", "Visible " + position);
        }
        else
        {
            selection.setVisibility(View.GONE);
            Log.e("Selection007:", "Gone " + position);
        }
        
        final String chatTitle=chats.get(position).getName();

        try
        {
            holder.nameText.setText(chatTitle);
            // loadChatInfo fills the message and date views later, after getView has returned.
            loadChatInfo(chatTitle, holder.lastMessageText, holder.dateText);
        }
        catch (Exception e)
        {

        }
        try
        {
            // Glide skips both its disk and memory caches, so each bind reads the photo file
            // again.
            Glide.with(context).load(findAvatarPath(chatTitle)).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(holder.avatar);
        }
        catch (Exception e)
        {

        }
        convertView.setTag(holder);
        return convertView;
    }

    class ChatViewHolder
    {
        TextView nameText, lastMessageText, dateText;

		CircleImageView avatar;
    }

    private ChatDatabase chatDatabase;

    @SuppressLint("StaticFieldLeak")
    private void loadChatInfo(final String chatTitle, final TextView lastMessageView, final TextView dateView)
    {
        new AsyncTask<Void, Void, Void>()
        {
            String latestMessage;
            String latestDate;

            protected void onPreExecute() { }

            // Both database reads run on the background thread, and onPostExecute applies the
            // results on the main thread.
            protected Void doInBackground(Void... param) {
                latestMessage = chatDatabase.getLatestMessageText(chatTitle);
                latestDate = chatDatabase.getLatestChatDate(chatTitle);
                return null;
            }

            protected void onPostExecute(Void param)
            {
                lastMessageView.setText(latestMessage);
                dateView.setText(formatTime(latestDate));
            }

        }.execute();
    }

    private String formatTime(String original_date)
    {
        String formatted_date="";
        // K is the hour from 0 to 11, and with no AM/PM field the parse assumes AM. The output
        // shows hour, minute and marker: for example, a stored time part of 3:07:09.120 prints as
        // 3:07 AM.
        String inputPattern = "yyyy-MM-dd K:mm:ss.SSS";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        Date date = null;
        try {
            date = inputFormat.parse(original_date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat newFormat = new SimpleDateFormat("K:mm a");
        formatted_date = newFormat.format(date);
        System.out.println(".....Date..." + formatted_date);
        return formatted_date;

    }

    // Returns the profile photo path whose file name (without extension) matches the chat, else the app logo
    public Object findAvatarPath(String chatName)
    {
        for (int i = 0; i < filePaths.size(); i++)
        {
            // The file name is the text after the last slash. For /dir/chat1.jpg the name is
            // chat1.jpg and the compared part is chat1.
            String fileName = filePaths.get(i).substring(1 + this.filePaths.get(i).lastIndexOf("/"));
            if (chatName.equals(fileName.substring(0, -4 + fileName.length())))
            {
                return filePaths.get(i);
            }
        }
        // Glide accepts either the path string or this drawable resource id, which is why the
        // method returns Object.
        return R.drawable.logo;
    }
}
