package resources;

import com.meltetro.astronobel.R;

/**
 * Layouts of the chat screen and its credit counter.
 */
public class Layouts {
    public static final int CHAT_FRAGMENT = R.layout.chat_fragment;
    /**
     * The counter's views are CREDIT_ICON and CREDIT_COUNT in Ids.
     */
    public static final int CREDIT_COMPONENT = R.layout.credit_component;
}
