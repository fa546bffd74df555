package res;

import com.meltetro.astronobel.R;

/**
 * Theme attributes of AppCompat and Material read by ThemeOverlays.
 */
public class ThemeAttrs {
    public static final int theme = R.attr.theme;
    /**
     * Material components read this attribute to overlay their own theme.
     */
    public static final int materialThemeOverlay = R.attr.materialThemeOverlay;
}
