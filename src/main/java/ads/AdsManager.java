package ads;

import adprovider.AdsProvider;

/**
 * Holds the application's ads provider.
 */
public class AdsManager {
    /**
     * One provider per process; it is null until setProvider runs.
     */
    private static AdsProvider provider;

    public static void setProvider(AdsProvider adsProvider) {
        provider = adsProvider;
    }
}
