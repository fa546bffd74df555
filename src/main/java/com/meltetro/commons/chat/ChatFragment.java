/*
 * Runs the chat screen and spends one credit per message sent. onCreateView wires the views. The
 * send button either runs one of two typed commands or, if credits remain, calls submitMessage.
 * submitMessage clears the input and deducts a credit, then sendMessage appends the user text and
 * a typing line and asks ChatContext for a completion. The reply, or an error that refunds the
 * credit, is appended to the adapter. Credits live in the ChatContext singleton and are seeded
 * once by refreshCredits through the "chat" preference.
 */
package com.meltetro.commons.chat;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppEnv;
import app.core.Prefs;
import app.core.UiUtils;

import com.meltetro.commons.chat.model.Chat;
import com.meltetro.commons.chat.model.ChatMessage;

import java.util.Calendar;

import resources.Ids;
import resources.Layouts;

import adapter.ChatAdapter;

import base.ChatContext;

import store.ChatStore;

public class ChatFragment extends Fragment {

    /**
     * All view fields here stay null until onCreateView assigns them, so the instance methods that
     * use them must run after the view is created.
     */
    public RecyclerView recyclerView;
    public ChatAdapter adapter;
    public EditText messageInput;
    public EditText promptInput;
    public ImageView sendButton;
    public CreditComponent creditView;
    public View rootView;

    /**
     * Static accessors let the anonymous listeners below reach this fragment's adapter and credit
     * view.
     */
    public static ChatAdapter getAdapter(ChatFragment chatFragment) {
        return chatFragment.adapter;
    }

    public static CreditComponent getCreditView(ChatFragment chatFragment) {
        return chatFragment.creditView;
    }

    /**
     * Grants starting credits at most once. The stored "chat" timestamp equals the freshly read
     * clock only when nothing was stored yet, so later calls return early.
     */
    public static void refreshCredits(Prefs prefs) {
        long defaultTime = System.currentTimeMillis();
        long lastRun = prefs.getLong("chat", defaultTime);

        // Time stamp the first time we run the app and save it
        prefs.putLong("chat", lastRun);

        // Initial credits are only granted when nothing was stored before
        if (defaultTime != lastRun) return;
        // With no context, or a locked one, nothing is granted, but the timestamp was already
        // saved, so the grant will not be retried.
        if (ChatContext.getInstance() == null || ChatContext.getInstance().isLocked()) return;
        int chatCount = ChatStore.getChatCount();
        // With a limit of 30 and no stored chats this saves 30/3 = 10 credits; with any stored
        // chat it saves 0. The saved time is 0L.
        ChatContext.getInstance().saveState(chatCount > 0 ? 0 : ChatContext.getInstance().getLimit()/3, 0L);
    }

    private void handleSend(View view) {
        String input = messageInput.getText().toString();

        // Both typed commands are handled locally and spend no credit; "enable enable" reveals the
        // prompt field.
        if (input.equals("enable enable")) {
            promptInput.setVisibility(View.VISIBLE);
        } else if (input.equals("clear clear")) {
            adapter.clearMessages();
        } else {
            runIfCredits(getActivity(), this::submitMessage);
        }
    }

    /**
     * Runs on submit, so the credit is taken before the reply arrives; onError in sendMessage adds
     * it back.
     */
    private void resetInput() {
        messageInput.setText("");
        creditView.addCredits(-1);
    }

    /**
     * Calls refreshCredits first so a first run is seeded. It then dereferences
     * ChatContext.getInstance(), so the context must already exist.
     */
    public static boolean hasCredits(Prefs prefs) {
        refreshCredits(prefs);
        return ChatContext.getInstance().getChatCredits() > 0;
    }

    public static void runIfCredits(Activity activity, Runnable onSuccess) {
        if (!hasCredits(Prefs.getInstance())) {
            // With no credits, the dialog passes onSuccess on as the callback run after a credit
            // purchase is consumed.
            CreditComponent.showExhaustedDialog(activity, onSuccess);
        } else {
            onSuccess.run();
        }
    }

    public void onChatHidden() {}

    public final void sendMessage(String input) {
        // The user message and the typing line are added in one call, so both land in the chat's
        // time order together.
        adapter.addMessages(
                new ChatMessage(Calendar.getInstance(), input, true, false),
                new ChatMessage(Calendar.getInstance(), AppEnv.getInstance().getStringResource("chat_typing"), false, false));

        // Sends the chat id and its current message list; the listener methods fill in the outcome
        // later.
        ChatContext.getInstance().requestCompletion(adapter.getChatId(), adapter.getChat().getMessages(), new ChatContext.ResponseListener() {
            @Override
            public void onResponse(String response) {
                ChatFragment.getAdapter(ChatFragment.this).addMessage(new ChatMessage(Calendar.getInstance(), response, false, false));
            }

            @Override
            public void onError(String message) {
                // Refunds the credit that resetInput deducted, then shows the error text as an
                // error message.
                ChatFragment.getCreditView(ChatFragment.this).addCredits(1);
                ChatFragment.getAdapter(ChatFragment.this).addMessage(new ChatMessage(Calendar.getInstance(), message, false, true));
            }
        });
    }

    public boolean isChatShown() {
        return  rootView.getVisibility() == View.VISIBLE;
    }

    public final void submitMessage() {
        String input = messageInput.getText().toString();

        // Blank or whitespace-only input returns here, before any credit is deducted.
        if (input.trim().isEmpty()) return;
        // resetInput runs only while the fragment is attached, and is posted to the UI thread.
        if (getActivity() != null)
            getActivity().runOnUiThread(this::resetInput);

        sendMessage(input);

        UiUtils.hideKeyboard(messageInput);
    }

    public void loadChat() {
        // Does nothing without a context or a current chat; otherwise the context title is both
        // shown with the chat and put in the prompt field.
        if (ChatContext.getInstance() == null) return;
        ChatContext context = ChatContext.getInstance();
        Chat chat = context.getChat();
        if (chat == null) return;
        String promptText = context.getTitle();
        adapter.showChat(chat, promptText);
        promptInput.setText(promptText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(Layouts.CHAT_FRAGMENT, container, false);
        recyclerView = rootView.findViewById(Ids.CHAT_LIST);
        messageInput = rootView.findViewById(Ids.MESSAGE_INPUT);
        sendButton = rootView.findViewById(Ids.SEND_BUTTON);
        creditView = rootView.findViewById(Ids.CREDIT_VIEW);

        adapter = new ChatAdapter(recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Called only to seed credits before the first send; the result is ignored.
        ChatFragment.hasCredits(Prefs.getInstance());
        sendButton.setOnClickListener(this::handleSend);

        // Each non-empty edit of the prompt field re-shows the current chat with the new text;
        // empty text and a missing chat are ignored.
        promptInput = rootView.findViewById(Ids.PROMPT_INPUT);
        promptInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ChatContext.getInstance() == null || ChatContext.getInstance().getChat() == null) return;

                Chat chat = ChatContext.getInstance().getChat();
                if (s != null && !s.toString().isEmpty())
                    ChatFragment.getAdapter(ChatFragment.this).showChat(chat, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        return rootView;
    }

    public void setChatVisible(boolean visible) {
        // GONE frees the layout space. Focus is requested only when showing, and the keyboard is
        // hidden in both cases.
        rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible)
            messageInput.requestFocus();
        UiUtils.hideKeyboard(messageInput);
    }
}
