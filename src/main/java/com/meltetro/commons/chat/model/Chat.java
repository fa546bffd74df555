/*
 * Holds one chat: its id, last-update time, message list and a few flags. addMessages keeps the
 * list sorted by each message's hour. Equality compares only the id and the message count.
 */
package com.meltetro.commons.chat.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Chat {
    private String id;
    private long lastUpdated;
    private List<ChatMessage> messages;
    private String chartTypeName;
    private String email;
    private boolean deleted;

    public Chat() {
        // The list starts empty and mutable, so addMessages can add to it; setMessages replaces it
        // with whatever list the caller passes.
        messages = new ArrayList<>();
    }

    public String getChartTypeName() {
        return chartTypeName;
    }

    public void setChartTypeName(String chartTypeName) {
        this.chartTypeName = chartTypeName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }

    public String getId() {
        return id;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public int addMessages(ChatMessage... messages) {
        // At least one message must be passed, since the last argument is looked up after sorting.
        this.messages.addAll(Arrays.asList(messages));
        // Sorting by hour puts messages added out of order back in time order. Every message must
        // have a non-null hour for this comparison.
        Collections.sort(this.messages, (msg1, msg2) -> msg1.hour.compareTo(msg2.hour));
        // Returns where the last added message ended up. Adding one latest message to a
        // three-message chat returns 3.
        return this.messages.indexOf(messages[messages.length - 1]);
    }

    public void removeMessage(ChatMessage message) {
        this.messages.remove(message);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Chat)) return false;
        Chat other = (Chat) obj;
        // Two chats with the same id and the same number of messages are equal even when the
        // message texts differ.
        return id.equals(other.id) && messages.size() == other.messages.size();
    }
}
