package webservice;

import java.util.List;

import com.meltetro.astronobel.service.client.astronobelservice.model.UserChats;
import com.meltetro.commons.chat.model.Chat;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The sync service's chats: sends the ones changed since the last sync and answers with the
 * user's chats changed since then.
 */
public interface ChatService {
    /**
     * Changed chats go as the request body, lastSync as a query parameter, and auth as given in
     * Authorization.
     */
    @POST("chats/sync")
    Call<UserChats> syncChats(@Header("Authorization") String auth, @Body List<Chat> changed, @Query("lastSync") long lastSync);
}
