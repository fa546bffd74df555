package webservice;

import java.util.List;

import com.meltetro.astronobel.service.client.astronobelservice.model.UserProducts;
import com.meltetro.astronobel.service.client.astronobelservice.model.UserProduct;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The sync service's products: sends the ones changed since the last sync and answers with the
 * user's products changed since then.
 */
public interface ProductService {
    /**
     * Changed products go as the request body, lastSync as a query parameter, and auth as given in
     * the Authorization header.
     */
    @POST("products/sync")
    Call<UserProducts> syncProducts(@Header("Authorization") String auth, @Body List<UserProduct> changed, @Query("lastSync") long lastSync);
}
