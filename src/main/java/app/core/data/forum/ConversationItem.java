/*
 * Holds one conversation: its id, title, the date of the last message and the users taking part.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

public class ConversationItem {
    public String id;
    public String title;
    /** The user id of the last message's author, a key of participants. */
    public String author;
    public Date date;
    /** user id -> {"username": byte[] (base64 on the wire), "icon_url": String} */
    public HashMap<String, Object> participants;
}
