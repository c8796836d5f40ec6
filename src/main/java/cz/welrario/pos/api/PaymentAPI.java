package cz.welrario.pos.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Nexo (SaleToPOI) messages posted to a payment terminal on the local network.
 */
public interface PaymentAPI {
    @Headers("Content-Type: application/json")
    @POST("/nexo")
    Call<JsonObject> payment(@Body JsonObject saleToPoiRequest);
}
