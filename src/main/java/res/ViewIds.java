package res;

import com.meltetro.astronobel.R;

/**
 * Views of the shared dialog layouts and of the house-ad banner.
 */
public class ViewIds {
    public static final int NUMBER_PICKER = R.id.number_picker;
    public static final int RANGE_TEXT = R.id.range_text;
    /**
     * The test reads the prompt from MESSAGE_TEXT and types into INPUT_EDIT_TEXT.
     */
    public static final int INPUT_EDIT_TEXT = R.id.input_edit_text;
    public static final int MESSAGE_TEXT = R.id.message_text;
    public static final int adIcon = R.id.ad_icon;
    public static final int adTitle = R.id.ad_title;
    public static final int adDescription = R.id.ad_description;
}
