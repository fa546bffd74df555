package resources;

import com.meltetro.astronobel.R;

/**
 * Texts of the dialog shown when the chat credits run out.
 */
public class Strings {
    public static final int EXHAUSTED_TITLE = R.string.chat_exhausted_title;
    public static final int EXHAUSTED_MESSAGE = R.string.chat_exhausted_message;
    /**
     * Buy button of the same dialog.
     */
    public static final int BUY_BUTTON = R.string.chat_buy;
}
