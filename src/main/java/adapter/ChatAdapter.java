package adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltetro.commons.chat.model.Chat;
import com.meltetro.commons.chat.model.ChatMessage;

import java.util.Calendar;

import store.ChatStore;

/**
 * The rows of the chat screen: the messages of the chat, the first being its prompt. The pending
 * answer row added with a question is replaced by the answer, and the chat is stored when it
 * changes.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageHolder> {

    /**
     * Holds the bare TextView that onCreateViewHolder builds; binding casts itemView back to it.
     */
    public static class MessageHolder extends RecyclerView.ViewHolder {
        public MessageHolder(TextView view) {
            super(view);
        }
    }

    private final RecyclerView recyclerView;
    private Chat chat;
    private ChatMessage pending;

    public ChatAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public Chat getChat() {
        return chat;
    }

    /**
     * Needs showChat first: until then chat is null.
     */
    public String getChatId() {
        return chat.getId();
    }

    /** Shows a chat with the given prompt as its first row; a new one begins with it. */
    public void showChat(Chat chat, String promptText) {
        this.chat = chat;
        // The prompt is always row 0. A new chat gets it as its first message, and a stored chat
        // has its prompt text replaced.
        if (chat.getMessages().isEmpty()) {
            chat.addMessages(new ChatMessage(Calendar.getInstance(), promptText, true, false));
        } else {
            chat.getMessages().get(0).message = promptText;
        }
        notifyDataSetChanged();
    }

    /** Clears the conversation; the prompt stays. */
    public void clearMessages() {
        // The range starts at 1, so the prompt row stays. Clearing the subList removes those rows
        // from the chat's own list.
        chat.getMessages().subList(1, chat.getMessages().size()).clear();
        ChatStore.putChat(chat, true);
        notifyDataSetChanged();
    }

    /** Adds a question and the row that waits for its answer. */
    public void addMessages(ChatMessage... messages) {
        chat.addMessages(messages);
        // The last argument is taken as the pending answer row. With no arguments this index is -1
        // and throws.
        pending = messages[messages.length - 1];
        showLast();
    }

    public void addMessage(ChatMessage message) {
        // The waiting row is removed before the answer goes in, so the answer takes its place at
        // the end. This happens once per question.
        if (pending != null) {
            chat.removeMessage(pending);
            pending = null;
        }
        chat.addMessages(message);
        ChatStore.putChat(chat, true);
        showLast();
    }

    private void showLast() {
        notifyDataSetChanged();
        // The scroll comes after the notify, so the last index already counts the new rows.
        recyclerView.scrollToPosition(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        // There are no rows before a chat is shown.
        return chat == null ? 0 : chat.getMessages().size();
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setPadding(24, 12, 24, 12);
        return new MessageHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        TextView view = (TextView) holder.itemView;
        ChatMessage message = chat.getMessages().get(position);
        view.setText(message.message);
        // Client messages are right-aligned on blue. Errors have red text whoever sent them.
        view.setGravity(message.fromClient ? Gravity.END : Gravity.START);
        view.setTextColor(message.error ? Color.rgb(176, 0, 32) : Color.BLACK);
        view.setBackgroundColor(message.fromClient ? Color.rgb(220, 235, 250) : Color.rgb(238, 238, 238));
    }
}
