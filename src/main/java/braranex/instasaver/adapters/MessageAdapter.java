/*
 * List adapter for one chat's messages: each row picks an incoming or a sent layout by the message
 * type, then shows the trimmed text and a clock time. It also writes the message's date into
 * AllChatActivity's static dateTextView. Dates are parsed with the default-locale date-time format
 * and reformatted. When that fails, the raw stored string is shown instead.
 */
package braranex.instasaver.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.AllChatActivity;
import braranex.instasaver.models.ChatMessage;

public class MessageAdapter extends BaseAdapter
{
	private Context context;
	/**
	 * This starting empty list is replaced by the constructor's argument.
	 */
	private List<ChatMessage> chatMessages=new ArrayList<ChatMessage>();
	private LayoutInflater inflater;

	public MessageAdapter(Context context,List<ChatMessage> chatMessages) {
		this.context=context;
		this.chatMessages=chatMessages;
		this.inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The input is parsed with the default-locale date-time format that ChatDatabase stores. If
	 * parsing fails, date stays null and format throws. getView catches that and shows the raw
	 * string.
	 */
	private String formatDate(String original_date)
	{
		String formatted_date="";
		DateFormat inputFormat = DateFormat.getDateTimeInstance();
		Date date = null;
		try {
			date = inputFormat.parse(original_date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The output is the month abbreviation, a two-digit day, a comma and a four-digit year,
		// with no space after the comma.
		SimpleDateFormat newFormat = new SimpleDateFormat("MMM dd,yyyy");
		formatted_date = newFormat.format(date);
		System.out.println(".....Date..." + formatted_date);
		return formatted_date;
		
	}
	/**
	 * Parses the same way as formatDate, then prints a 12-hour clock with a two-digit hour and a
	 * marker. For example, 15:07 becomes 03:07 PM.
	 */
	private String formatTime(String original_date)
	{
		String formatted_date="";
		DateFormat inputFormat = DateFormat.getDateTimeInstance();
		Date date = null;
		try {
			date = inputFormat.parse(original_date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SimpleDateFormat newFormat = new SimpleDateFormat("hh:mm aaa");
		formatted_date = newFormat.format(date);
		System.out.println(".....Date..." + formatted_date);
		return formatted_date;
		
	}
	

	@Override
	public int getCount() {
		
		return chatMessages.size();
	}

	@Override
	public Object getItem(int position) {
		
		// Nothing is served through getItem or getItemId; rows are read from chatMessages
		// directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@SuppressLint({ "SdCardPath", "ViewHolder", "ClickableViewAccessibility" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		MessageViewHolder holder=new MessageViewHolder();
		
		
		
		
		// Type "0" selects the received-row layout, and any other type selects the sent-row
		// layout.
		int layoutResource = chatMessages.get(position).getType().equals("0") ? R.layout.rowforallchatactivity : R.layout.row_for_reply_sent;
		
		// Two layouts alternate, so a row is inflated on every call and convertView is not reused.
		convertView = inflater.inflate(layoutResource, null);

		holder.messageText=convertView.findViewById(R.id.textview_message);
		holder.timeText=convertView.findViewById(R.id.textviewtime);
		holder.avatar=convertView.findViewById(R.id.iv_circle);
		
		convertView.setTag(holder);
		
		final String message=chatMessages.get(position).getMessage();
		String time=chatMessages.get(position).getTime();
        
		
		try
		{
			
			holder.messageText.setText(message.trim());
		}
		catch (Exception e) 
		{
			
			
		}
		try
		{
			holder.timeText.setText(formatTime(time));
		}
		catch (Exception e) 
		{
			
			// Falls back to the raw stored string when parsing or formatting throws.
			holder.timeText.setText(time);
		}
		try
		{
			
			// Each bound row overwrites the same single date view, so it ends up showing the date
			// of whichever row was bound last.
			AllChatActivity.dateTextView.setText((formatDate(time)));
			
		}
		catch (Exception e) 
		{
			
			
			AllChatActivity.dateTextView.setText(time);
		}
		
		
		
		return convertView;
	}
	

	
	
	class MessageViewHolder
	{
		 TextView  messageText,timeText; 
		 CircleImageView avatar;

	}
}
