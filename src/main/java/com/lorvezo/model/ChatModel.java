/*
 * Holds chat settings: a raw map, a translatable chat context and a service URL; the URL has a
 * getter but no setter in this class.
 */
package com.lorvezo.model;

import com.meltetro.commons.polls.Translatable;

import java.util.Map;

public class ChatModel {

    private Map cgk;
    private Translatable chatContext;
    /** Base URL of the chat completions service. */
    private String url;

    public String getUrl() {
        return url;
    }

    public Map getCgk() {
        return cgk;
    }

    public Translatable getChatContext() {
        return chatContext;
    }

    public void setCgk(Map cgk) {
        this.cgk = cgk;
    }

    public void setChatContext(Translatable chatContext) {
        this.chatContext = chatContext;
    }
}
