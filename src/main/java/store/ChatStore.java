/*
 * Loads the chat map lazily from a JSON file on the first getChatMap call and keeps it in a static
 * field that every later call shares. putChat changes that map and then rewrites the whole file.
 * init must run first, because getChatMap and putChat both use the file it sets.
 */
package store;

import android.content.Context;

import app.core.FileUtils;
import app.core.Logger;
import app.core.Prefs;

import base.ChatContext;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltetro.commons.chat.model.Chat;
import com.meltetro.commons.chat.model.ChatMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The stored chats, one per chart key, kept as JSON in the app's files (chats.json); the time of
 * the last chat sync is a setting.
 */
public class ChatStore {
    private static final ChatStore instance = new ChatStore();
    public static Map<String, Chat> chats;
    private static ChatContext context;
    private static File file;

    /**
     * Points the store at chats.json in the app's files folder and drops any loaded map, so the
     * next getChatMap reads that file again.
     */
    public static synchronized void init(Context appContext) {
        file = new File(appContext.getFilesDir(), "chats.json");
        chats = null;
    }

    public static ChatStore getInstance() {
        return instance;
    }

    public static void setContext(ChatContext chatContext) {
        context = chatContext;
    }

    /**
     * Gives 0 until a sync has stored a time.
     */
    public long getLastSync() {
        return Prefs.getInstance().getLong("chats.last.sync", 0);
    }

    public void setLastSync(long time) {
        Prefs.getInstance().putLong("chats.last.sync", time);
    }

    public static synchronized Map<String, Chat> getChatMap() {
        // Only the first call reads the file. If the read fails, the map stays empty and the error
        // is only logged.
        if (chats == null) {
            chats = new HashMap<>();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    chats = new Gson().fromJson(new String(FileUtils.readStreamBytes(in), StandardCharsets.UTF_8),
                            new TypeToken<HashMap<String, Chat>>() {}.getType());
                } catch (IOException e) {
                    Logger.logException("ChatStore", "Cannot read the chats", e);
                }
            }
            for (Chat chat : chats.values()) {
                // The message times are not stored, only their milliseconds.
                for (ChatMessage message : chat.getMessages()) {
                    // Each message gets a fresh Calendar set from its modified milliseconds, in
                    // the default time zone.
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
        // Only local edits are stamped. A chat passed with edited false, for example one received
        // from a sync, keeps its own lastUpdated.
        if (edited) {
            chat.setLastUpdated(System.currentTimeMillis());
        }
        getChatMap().put(chat.getId(), chat);
        try {
            // Every put rewrites the whole map. If the write fails, the chat stays in memory but
            // is lost when the app restarts.
            FileUtils.writeBytes(file.getPath(), new Gson().toJson(chats).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.logException("ChatStore", "Cannot save the chats", e);
        }
    }
}
