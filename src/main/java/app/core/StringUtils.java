package app.core;

import java.text.CollationKey;
import java.text.Collator;
import java.text.Normalizer;

/**
 * Text helpers shared by the app.
 */
public class StringUtils {
    /** First letter upper case, the rest as given; null and empty text pass through. */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // toUpperCase uses the default locale, so a Turkish device turns "i" into "İ".
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /** Sort key that orders text as the device language does (accents and case secondary). */
    public static CollationKey collationKey(String text) {
        // Keys come from the current default locale, so only keys made under one locale compare
        // meaningfully.
        return Collator.getInstance().getCollationKey(text);
    }

    /** Letters only, accents removed: "José María" gives "JoseMaria". */
    public static String normalizeName(String name) {
        // NFD splits an accented letter into its base letter plus a combining mark. The regex
        // drops the mark along with spaces, digits and punctuation.
        return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^\\p{L}]", "");
    }

    /**
     * A formatted date as shown: abbreviation dots removed, spaces collapsed and the first letter
     * upper case, so "sept. 3, 1984" gives "Sept 3, 1984".
     */
    public static String normalizeDate(String date) {
        // Only a dot right after a letter goes, so "3.5" keeps its dot. Trimming comes before
        // capitalize, so a leading space cannot take the capital.
        return capitalize(date.replaceAll("(\\p{L})\\.", "$1").replaceAll("\\s+", " ").trim());
    }
}
