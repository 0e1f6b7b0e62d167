/*
 * SQLite store for chats with two tables. Pro_ChatTitle holds one row per conversation title with
 * a date, and Pro_AllChat holds messages tagged with the same title text and a SenRec value. The
 * title string is the only link between them, so deleting a conversation needs both
 * deleteChatTitle and deleteChatMessages. Every method opens the database through the helper. The
 * "latest" lookups take the last row SQLite returns, since no query orders its results.
 */
package braranex.instasaver.models;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatDatabase extends SQLiteOpenHelper {

    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd K:mm:ss.SSS");
    private Date timestamp = new Date();

    Context context;

    public ChatDatabase(Context context) {
        // Version 2; raising it runs onUpgrade. Opening a writable database here forces onCreate
        // or onUpgrade to run at construction instead of on first use.
        super(context, "HexCodersInstaSaver.db", null, 2);
        this.getWritableDatabase();
        this.context = context;
    }


    /**
     * Reads every title row into ChatItem objects as title and date; an empty table gives an empty
     * list.
     */
    public List<ChatItem>  getAllChatTitles() {
        SQLiteDatabase db = this.getWritableDatabase();
        List<ChatItem> titleList = new ArrayList<>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM Pro_ChatTitle", null);
        if(cursor!=null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    ChatItem chatItem = new ChatItem(cursor.getString(cursor.getColumnIndex("Title")),
                            cursor.getString(cursor.getColumnIndex("Date")));

                    titleList.add(chatItem);
                } while (cursor.moveToNext());

            }
            cursor.close();
        }
        db.close();
        return titleList;
    }

    public List<ChatMessage> getChatMessages(String chatTitle) {
        SQLiteDatabase db = this.getReadableDatabase();
        List<ChatMessage> userChatList= new ArrayList<>();
        // The title is passed as a bound argument, so quotes in it need no escaping. Rows come
        // back in SQLite's default order.
        Cursor cursor = db.query("Pro_AllChat", new String[]{"Text", "Date", "SenRec"}, "Title =?",
                new String[]{chatTitle}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    Log.e("MyData_Log",""+cursor.getString(cursor.getColumnIndex("Text")));
                    ChatMessage chatMessage = new ChatMessage(cursor.getString(cursor.getColumnIndex("Text")),
                            cursor.getString(cursor.getColumnIndex("Date")),
                            cursor.getString(cursor.getColumnIndex("SenRec")));
                    userChatList.add(chatMessage);
                } while (cursor.moveToNext());

            }
            cursor.close();
        }
        return userChatList;
    }

    public boolean insertChatTitle(String title, String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Title", title);
        contentValues.put("Date", date);
        // insert returns -1 on failure, which maps to false. Title has no unique constraint, so
        // the same title can be inserted twice.
        long result = db.insert("Pro_ChatTitle", null, contentValues);
        if(result==-1){
            return false;
        }
        else
            return true;
    }

    public boolean insertChatMessage(String title, String text, String mySender) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The message date is stamped here in the default locale's date-time format, so callers
        // cannot supply their own.
        Calendar cal = Calendar.getInstance();
        DateFormat format = DateFormat.getDateTimeInstance();
        String formattedDate=format.format(cal.getTime());

        ContentValues contentValues = new ContentValues();
        contentValues.put("Title", title);
        contentValues.put("Text", text);
        contentValues.put("Date", formattedDate);
        contentValues.put("SenRec", mySender);

        long result = db.insert("Pro_AllChat", null, contentValues);
        if(result==-1){
            return false;
        } else
            return true;
    }

    /**
     * Empties the title table only; messages stay until clearChatMessages runs.
     */
    public void clearChatTitles() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM Pro_ChatTitle");
        db.close();
    }

    public void deleteChatTitle(String strTitle) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Pro_ChatTitle", "Title =?", new String[]{strTitle});
        db.close();
    }

    /**
     * Parameters are date first, then title, and every row with that title gets the new date.
     */
    public void updateChatTitleDate(String date, String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(" UPDATE Pro_ChatTitle SET Date=? WHERE Title = ?", new Object[]{date, title});
        db.close();
    }


    public void clearChatMessages() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM Pro_AllChat");
        db.close();
    }

    public void deleteChatMessages(String strTitle) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Pro_AllChat", "Title =?", new String[]{strTitle});
        db.close();
    }

    /**
     * moveToLast picks the final row of the unordered result; a title with no messages yields an
     * empty string.
     */
    public String getLatestMessage(String title) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT Text FROM Pro_AllChat WHERE Title= ?", new String[]{title});

        String text = "";
        if (cursor.moveToLast() ) { text = cursor.getString(cursor.getColumnIndex("Text")); }
        cursor.close();

        return text;
    }

    /**
     * Same lookup as getLatestMessage, but this variant also closes the database afterwards.
     */
    public String getLatestMessageText(String title)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String lastMessageText = "";
        Cursor cursor = db.rawQuery("SELECT Text FROM Pro_AllChat WHERE Title= ?", new String[]{title});
        if (cursor.moveToLast()) {
            lastMessageText = cursor.getString(cursor.getColumnIndex("Text"));
        }
        cursor.close();
        db.close();
        return lastMessageText;
    }

    /**
     * If there are duplicate title rows, the last one SQLite returns supplies the date; no
     * matching row gives an empty string.
     */
    public String getLatestChatDate(String title)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String strDate = "";
        Cursor cursor = db.rawQuery("SELECT Date FROM Pro_ChatTitle WHERE Title= ?", new String[]{title});
        if (cursor.moveToLast()) {
            strDate = cursor.getString(cursor.getColumnIndex("Date"));
        }
        cursor.close();
        db.close();
        return strDate;
    }

    /**
     * Any count above zero means the title is present, and duplicates still give true.
     */
    public Boolean hasChatTitle(String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT Title FROM Pro_ChatTitle WHERE Title= ?", new String[]{title});
        if (cursor.getCount() > 0) {
            cursor.close();
            db.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables use an autoincrementing ID; Title, Date and SenRec are free text with no
        // constraints.
        db.execSQL("CREATE TABLE Pro_AllChat " +
                "(ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "Title TEXT," +
                "Text TEXT," +
                "Date TEXT," +
                "SenRec TEXT) ");

        db.execSQL("CREATE TABLE Pro_ChatTitle " +
                "(ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Title TEXT," +
                "Date TEXT) ");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops both tables and recreates them empty, so any version change discards all stored
        // chats.
        db.execSQL("DROP TABLE IF EXISTS Pro_AllChat");
        db.execSQL("DROP TABLE IF EXISTS Pro_ChatTitle");
        onCreate(db);
    }

}
