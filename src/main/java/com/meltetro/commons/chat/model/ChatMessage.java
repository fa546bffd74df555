/*
 * One chat entry: its time, text, whether the user sent it, and whether it reports an error.
 */
package com.meltetro.commons.chat.model;

import java.util.Calendar;

public class ChatMessage {
    public long modified;
    /**
     * Transient, so serialization that honors the modifier skips it; modified keeps the same
     * instant as epoch millis.
     */
    public transient Calendar hour;
    public String message;
    public boolean fromClient;
    public boolean error;

    public ChatMessage() {}

    public ChatMessage(Calendar hour, String message, boolean fromClient, boolean error) {
        this.hour = hour;
        this.modified = hour.getTimeInMillis();
        this.message = message;
        this.fromClient = fromClient;
        this.error = error;
    }
}
