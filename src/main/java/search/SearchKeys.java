package search;

/**
 * Field names of the famous people index: the person's name and the planet-in-sign tokens of the
 * person's chart (for example "sunaries moonleo").
 */
public class SearchKeys {
    public static final String NAME = "name";
    /**
     * Key of the planet-in-sign token field.
     */
    public static final String ALGORITHM = "algorithm";
}
