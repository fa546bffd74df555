package resources;

import com.meltetro.astronobel.R;

/**
 * Theme attribute of the credit counter's style.
 */
public class Attrs {
    /**
     * A theme sets the credit counter's default style through this attribute.
     */
    public static final int CREDIT_COMPONENT_STYLE = R.attr.creditComponentStyle;
}
