package store;

import app.core.Prefs;

import base.ChatContext;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltetro.commons.chat.model.Chat;
import com.meltetro.commons.chat.model.ChatMessage;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The stored chats, one per chart key, kept as JSON in the settings together with the time of the
 * last chat sync.
 */
public class ChatStore {
    private static final ChatStore instance = new ChatStore();
    public static Map<String, Chat> chats;
    private static ChatContext context;

    public static ChatStore getInstance() {
        return instance;
    }

    public static void setContext(ChatContext chatContext) {
        context = chatContext;
    }

    public long getLastSync() {
        return Prefs.getInstance().getLong("chats.last.sync", 0);
    }

    public void setLastSync(long time) {
        Prefs.getInstance().putLong("chats.last.sync", time);
    }

    public static synchronized Map<String, Chat> getChatMap() {
        if (chats == null) {
            chats = new Gson().fromJson(Prefs.getInstance().getString("chats", "{}"),
                    new TypeToken<HashMap<String, Chat>>() {}.getType());
            for (Chat chat : chats.values()) {
                // the message times are not stored, only their milliseconds
                for (ChatMessage message : chat.getMessages()) {
                    message.hour = Calendar.getInstance();
                    message.hour.setTimeInMillis(message.modified);
                }
            }
        }
        return chats;
    }

    public static int getChatCount() {
        return getChatMap().size();
    }

    /** Stores a chat; a local change (edited) also marks it updated now, for the next sync. */
    public static synchronized void putChat(Chat chat, boolean edited) {
        if (edited) {
            chat.setLastUpdated(System.currentTimeMillis());
        }
        getChatMap().put(chat.getId(), chat);
        Prefs.getInstance().putString("chats", new Gson().toJson(chats));
    }
}
