package adprovider;

import android.content.Context;

/**
 * The application's ads provider, made with the application context.
 */
public class AdsProvider {
    /**
     * The provider keeps the context for its whole life.
     */
    private final Context context;

    public AdsProvider(Context context) {
        this.context = context;
    }
}
