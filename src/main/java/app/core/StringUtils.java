package app.core;

/**
 * Text helpers shared by the app.
 */
public class StringUtils {
    /** First letter upper case, the rest as given; null and empty text pass through. */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
