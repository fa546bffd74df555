/*
 * Synchronizes chats with a remote chat service, for premium users only. startSync takes the chats
 * updated at or after the last sync time held in ChatStore, fetches an id token, and fetchChats
 * sends those chats with that time. On a successful response diffChats sorts the server's chats
 * into inserted and updated lists against the local map, passes them to the listener, and then
 * moves the stored sync time forward. The non-premium, token-failure, error-response and
 * network-failure paths all give the listener two empty lists and leave the sync time unchanged. A
 * null listener is allowed everywhere.
 */
package sync;

import app.core.FirebaseAuthenticator;
import app.core.Logger;
import app.chart.ChartUtils;
import astro.model.Numerology;

import com.meltetro.astronobel.service.client.astronobelservice.model.UserChats;
import com.meltetro.commons.chat.model.Chat;
import com.meltetro.commons.chat.model.ChatMessage;

import api.Services;

import webservice.ChatService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import store.ChatStore;

public class ChatRepository {
    private static final String TAG = "UserChatsSynchronizer";

    /**
     * Created once when the class loads and shared by every sync.
     */
    public static final ChatService service = Services.getChatService();

    public interface ChatsChangedListener {

        /**
         * insertedList holds server chats whose id is not local. updatedList holds chats that
         * differ from the local copy, each as the more recently updated version. Both lists are
         * empty when a sync is skipped or fails.
         */
        void onChatsReady(List<Chat> insertedList, List<Chat> updatedList);
    }

    public static void applyChats(final Map<String, Chat> localMap, final List<Chat> remoteList,
                                   final ChatsChangedListener callback, final long syncStart) {
        diffChats(localMap, remoteList, callback, syncStart);
    }

    public static void fetchChats(final List<Chat> locallyUpdatedList,
                                   final long previousSyncTimestamp,
                                   final Map<String, Chat> localMap,
                                   final ChatsChangedListener callback,
                                   final long currentTimestamp, String idToken) {
        Logger.info(TAG, "Synchronizing " + locallyUpdatedList.size() + " chats");

        // The first argument is built by formatting the id token into the string from Numerology.
        // enqueue returns at once, and the listener is called later from one of the two callbacks
        // below.
        service.syncChats(String.format(Numerology.getAstroNobelServiceAuth(), idToken),
                  locallyUpdatedList, previousSyncTimestamp).enqueue(
                new Callback<UserChats>() {
                    @Override
                    public void onResponse(Call<UserChats> call, Response<UserChats> response) {
                        if (response.isSuccessful()) {
                            final UserChats userChats = response.body();
                            // currentTimestamp was taken before the request, so it is both the
                            // value stored as the new sync time and the start of the elapsed time
                            // logged below.
                            applyChats(localMap, userChats.getChats(), callback, currentTimestamp);
                            Logger.info(TAG,
                                        "Finished Processing " + userChats.getChats().size() +
                                        " chats from server. Total time " +
                                        (System.currentTimeMillis() - currentTimestamp) + "ms.");
                        } else {
                            Logger.error(TAG, "Error synchronizing chats. Response code " +
                                              response.code());
                            // The sync time is not advanced, so the same local changes are sent
                            // again on the next sync.
                            skipSync(callback);
                        }
                    }

                    @Override
                    public void onFailure(Call<UserChats> call, Throwable t) {
                        Logger.error(TAG, "Error synchronizing chats. " + t.getMessage());
                        skipSync(callback);
                    }
                });
    }

    public static void skipSync(final ChatsChangedListener callback) {
        notifyEmpty(callback);
    }

    public static void abortSync(final ChatsChangedListener callback) {
        notifyEmpty(callback);
    }

    public static void notifyEmpty(final ChatsChangedListener callback) {
        if (callback == null) {
            return;
        }

        callback.onChatsReady(Collections.<Chat>emptyList(), Collections.<Chat>emptyList());
    }

    public static void diffChats(final Map<String, Chat> localMap, final List<Chat> remoteChatList,
                                  final ChatsChangedListener callback, final long syncStart) {
        Logger.info(TAG, "Processing " + remoteChatList.size() + " chats from server.");

        final List<Chat> insertedList = new ArrayList<Chat>();
        final List<Chat> updatedList = new ArrayList<Chat>();

        // Updates and additions
        for (Chat chat : remoteChatList) {

            // add the datestamp of the chat message
            for (ChatMessage message : chat.getMessages()) {
                // Each message of each server chat gets a Calendar set to its modified time,
                // before the chat is compared with the local one, so this also runs for chats that
                // are then skipped.
                message.hour = Calendar.getInstance();
                message.hour.setTimeInMillis(message.modified);
            }

            // Server and local chats are matched by id.
            if (localMap.containsKey(chat.getId())) {

                final Chat localChat = localMap.get(chat.getId());

                // Same chat info
                if (chat.equals(localChat)) {
                    continue;
                }

                // Keep whichever version was updated last
                if (chat.getLastUpdated() < localChat.getLastUpdated()) {
                    chat = localChat;
                }

                updatedList.add(chat);
            } else {
                insertedList.add(chat);
            }
        }

        // The listener runs before the sync time is stored.
        if (null != callback) {
            callback.onChatsReady(insertedList, updatedList);
        }

        // The sync time lives in ChatStore, not in the app settings. It is only advanced after a
        // successful response, to the sync's start, so a change made while the request was in
        // flight is sent next time.
        ChatStore.getInstance().setLastSync(syncStart);
    }

    public static void startSync(final ChatsChangedListener callback) {
        if (! ChartUtils.isPremium()) {
            Logger.info(TAG, "Not paid user, not synchronizing server.");
            notifyEmpty(callback);
            return;
        }

        // Taken before the token fetch and the request, then passed on to fetchChats.
        final long now = System.currentTimeMillis();
        final long lastUpdate = ChatStore.getInstance().getLastSync();

        final Map<String, Chat> localUserChatMap = ChatStore.getChatMap();

        final List<Chat> changedChatList = new ArrayList<Chat>();

        for (final Chat chat : localUserChatMap.values()) {
            // The >= test also resends a chat whose update time equals the stored sync time.
            if (chat.getLastUpdated() >= lastUpdate) {
                changedChatList.add(chat);
            }
        }

        // The first lambda runs with the token; the second runs when no token can be fetched.
        FirebaseAuthenticator.fetchIdToken(
                (idToken) -> fetchChats(changedChatList, lastUpdate, localUserChatMap, callback,
                                        now, idToken), () -> abortSync(callback));
    }
}
