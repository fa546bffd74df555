package webservice;

import java.util.List;

import com.meltetro.astronobel.service.client.astronobelservice.model.UserCharts;
import com.lorvezo.model.BirthInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The sync service's charts: sends the ones changed since the last sync and answers with the
 * user's charts changed since then.
 */
public interface ChartService {
    /**
     * Changed charts go as the request body, lastSync as a query parameter, and auth as given in
     * Authorization.
     */
    @POST("charts/sync")
    Call<UserCharts> syncCharts(@Header("Authorization") String auth, @Body List<BirthInfo> changed, @Query("lastSync") long lastSync);
}
