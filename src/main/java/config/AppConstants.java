package config;

import com.meltetro.astronobel.R;

/**
 * Resource ids of the app's configuration values.
 */
public class AppConstants {
    /** Base URL of the models server, ending with "/". */
    public static final int MODELS_URL_KEY = R.string.remote_model_base_url;
}
