/*
 * Retrofit interface that POSTs one LogBody as JSON and expects no response body; the leading
 * slash makes the path resolve from the host root, dropping any path in the base URL.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface LogService {

    @Headers("Content-Type: application/json")
    @POST("/api/v1/logger")
    Call<Void> enviaLog(@Body LogBody logBody);
}
