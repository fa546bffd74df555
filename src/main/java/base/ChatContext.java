package base;

import android.os.Handler;
import android.os.Looper;

import astro.model.Numerology;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.meltetro.commons.chat.model.Chat;
import com.meltetro.commons.chat.model.ChatMessage;
import com.meltetro.commons.clients.openAI.CompletionRequest;
import com.meltetro.commons.clients.openAI.CompletionRequestMessage;
import com.meltetro.commons.clients.openAI.CompletionResponse;
import com.meltetro.commons.clients.openAI.OpenAIAPIService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import store.ChatStore;

/**
 * The chat about the current chart: one instance at a time, with the chart's prompt, its stored
 * chat, the credits, and the completion requests to the chat service of the configuration
 * (chat-model / url).
 */
public abstract class ChatContext {

    public interface ChatResultCallback {
        void onResult(List chats);
    }

    public interface ResponseListener {
        void onResponse(String response);

        void onError(String message);
    }

    /**
     * Null until setInstance is called. Setting a new instance replaces the old one.
     */
    private static ChatContext instance;

    /**
     * Set just before a request is sent and cleared in both callbacks.
     */
    private boolean locked;

    public static ChatContext getInstance() {
        return instance;
    }

    public static void setInstance(ChatContext chatContext) {
        instance = chatContext;
    }

    public abstract String getTitle();

    public abstract int getChatCredits();

    public abstract String getChatKey();

    public abstract String getCreditKey();

    public abstract String getLabel();

    public abstract String getPrimaryName();

    public abstract String getSecondaryName();

    public abstract int getLimit();

    public abstract float getTextScale();

    public abstract boolean hasCredits();

    public abstract void saveState(int chatCredits, long firstDailyTipMarker);

    public abstract void deleteChat(Chat chat, ChatResultCallback callback);

    public abstract void requestChats(ChatResultCallback callback);

    /** True while a question waits for its answer. */
    public boolean isLocked() {
        return locked;
    }

    /** The stored chat of the current chart, or a new empty one; null without a chart. */
    public Chat getChat() {
        // A null key means there is no chart, so no chat is made.
        String key = getChatKey();
        if (key == null) {
            return null;
        }
        Chat chat = ChatStore.getChatMap().get(key);
        // The new chat is not put into the map here, so until it is stored elsewhere each call
        // returns a fresh one.
        if (chat == null) {
            chat = new Chat();
            chat.setId(key);
        }
        return chat;
    }

    public void sync(ChatResultCallback callback) {
        requestChats(callback);
    }

    /**
     * Sends the conversation, which begins with the prompt, to the chat service, less the error
     * rows and the last row (the one that waits for the answer); the answer or the error comes
     * back on the main thread.
     */
    public void requestCompletion(String chatId, List<ChatMessage> messages, ResponseListener listener) {
        CompletionRequest request = new CompletionRequest();
        // The list must hold at least one row, because subList(0, -1) on an empty list throws
        // IndexOutOfBoundsException.
        for (ChatMessage message : messages.subList(0, messages.size() - 1)) {
            if (!message.error) {
                // Rows from the client go as "user" and all others as "assistant". These are the
                // chat service's role names.
                request.messages.add(new CompletionRequestMessage(message.fromClient ? "user" : "assistant", message.message));
            }
        }
        // Rebuilt on every call, so a changed chat-model url applies to the next request. Retrofit
        // rejects a base url that does not end in "/". The naming policy maps a field such as
        // finishReason to finish_reason.
        OpenAIAPIService service = new Retrofit.Builder()
                .baseUrl(Numerology.getChatModel().getUrl())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
                .build().create(OpenAIAPIService.class);
        Handler main = new Handler(Looper.getMainLooper());
        // Set before enqueue, so isLocked is already true while the call is in flight.
        locked = true;
        // getLabel supplies the bearer token sent with the request.
        service.getCompletion("Bearer " + getLabel(), request).enqueue(new Callback<CompletionResponse>() {
            @Override
            public void onResponse(Call<CompletionResponse> call, Response<CompletionResponse> response) {
                locked = false;
                // A successful reply with no choices is reported as an error, for example "Error
                // 200".
                if (response.isSuccessful() && response.body() != null && !response.body().choices.isEmpty()) {
                    // Only the first choice is used, and any others are ignored.
                    String content = response.body().choices.get(0).message.content;
                    main.post(() -> listener.onResponse(content));
                } else {
                    main.post(() -> listener.onError("Error " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<CompletionResponse> call, Throwable t) {
                locked = false;
                // String.valueOf turns a null message into the text "null" instead of passing null
                // on.
                main.post(() -> listener.onError(String.valueOf(t.getMessage())));
            }
        });
    }
}
