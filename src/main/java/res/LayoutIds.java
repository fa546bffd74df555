package res;

import com.meltetro.astronobel.R;

/**
 * Layouts of the shared dialogs and of the house-ad banner.
 */
public class LayoutIds {
    public static final int NUMBER_PICKER_DIALOG = R.layout.number_picker_dialog;
    public static final int INPUT_DIALOG = R.layout.input_dialog;
    /**
     * Its views are adIcon, adTitle and adDescription in ViewIds.
     */
    public static final int adBanner = R.layout.ad_banner;
}
