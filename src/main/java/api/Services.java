/*
 * Makes Retrofit clients for three sync-service interfaces, each one decoding JSON bodies with
 * Gson.
 */
package api;

import astro.model.Numerology;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import webservice.ChartService;
import webservice.ChatService;
import webservice.ProductService;

/**
 * Clients of the app's sync service, at the base URL of the configuration
 * (services / astro-nobel-service).
 */
public class Services {
    /**
     * Builds a new Retrofit on every call, so each getter binds to whatever base URL the
     * configuration holds at that moment; Retrofit rejects a base URL that does not end in a
     * slash.
     */
    static Retrofit retrofit() {
        return new Retrofit.Builder()
                .baseUrl(Numerology.getAstroNobelService())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static ChartService getChartService() {
        return retrofit().create(ChartService.class);
    }

    public static ChatService getChatService() {
        return retrofit().create(ChatService.class);
    }

    public static ProductService getProductService() {
        return retrofit().create(ProductService.class);
    }
}
