/*
 * Retrofit interface for the chat completion call, relative to the client's base URL.
 */
package com.meltetro.commons.clients.openAI;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface OpenAIAPIService {
    /**
     * The apiKey argument is sent as the Authorization header value exactly as given, so callers
     * supply the full header value.
     */
    @POST("chat/completions")
    Call<CompletionResponse> getCompletion(@Header("Authorization") String apiKey, @Body CompletionRequest request);
}
