/*
 * Wraps the list of conversations returned for one request.
 */
package app.core.data.forum;

import java.util.List;

public class ConversationList {
    public List<ConversationItem> conversations;
}
