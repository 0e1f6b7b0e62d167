/*
 * An immutable holder for one chat row, filled by ChatDatabase. getName and getTitle return the
 * same title field.
 */
package braranex.instasaver.models;

/**
 * One saved chat: its title, which is also the name shown, and the date of its latest message.
 */
public class ChatItem {

    private final String title;
    /**
     * May be null, as the adapter tests build items without a date.
     */
    private final String date;

    public ChatItem(String title, String date) {
        this.title = title;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public String getDate() {
        return date;
    }
}
