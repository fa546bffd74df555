/*
 * Ids of the chat screen's list, input and send views, and of the credit counter's views.
 */
package resources;

import com.meltetro.astronobel.R;

/**
 * Views of the chat screen and its credit counter.
 */
public class Ids {
    public static final int CHAT_LIST = R.id.chat_list;
    public static final int MESSAGE_INPUT = R.id.message_input;
    public static final int SEND_BUTTON = R.id.send_button;
    /**
     * The counter's container; CREDIT_ICON and CREDIT_COUNT are the views inside it.
     */
    public static final int CREDIT_VIEW = R.id.credit_view;
    public static final int PROMPT_INPUT = R.id.prompt_input;
    public static final int CREDIT_ICON = R.id.credit_icon;
    public static final int CREDIT_COUNT = R.id.credit_count;
}
