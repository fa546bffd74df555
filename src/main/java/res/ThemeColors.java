package res;

import com.meltetro.astronobel.R;

/**
 * Theme (style) ids of the three colour themes: primary for the application and settings,
 * secondary (no action bar) for the chart screen.
 */
public class ThemeColors {
    /**
     * Each colour comes as a Primary and Secondary pair; add both when adding a colour.
     */
    public static final int bluePrimary = R.style.Theme_Blue_Primary;
    public static final int blueSecondary = R.style.Theme_Blue_Secondary;
    public static final int brownPrimary = R.style.Theme_Brown_Primary;
    public static final int brownSecondary = R.style.Theme_Brown_Secondary;
    public static final int darkPrimary = R.style.Theme_Dark_Primary;
    public static final int darkSecondary = R.style.Theme_Dark_Secondary;
}
