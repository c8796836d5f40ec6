package cz.welrario.pos.api.comgate;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * JSON commands of a Comgate payment terminal on the local network; each body carries secureString.
 */
public interface ComgateApi {
    @POST("/handshake")
    Call<JsonObject> handshake(@Body JsonObject body);

    @POST("/terminal")
    Call<JsonObject> terminal(@Body JsonObject body);

    @POST("/payment")
    Call<JsonObject> payment(@Body JsonObject body);

    @POST("/refund")
    Call<JsonObject> refund(@Body JsonObject body);

    @POST("/reverse")
    Call<JsonObject> reverse(@Body JsonObject body);

    @POST("/status")
    Call<JsonObject> status(@Body JsonObject body);

    @POST("/result")
    Call<JsonObject> result(@Body JsonObject body);

    @POST("/confirm")
    Call<JsonObject> confirm(@Body JsonObject body);

    @POST("/closing")
    Call<JsonObject> closing(@Body JsonObject body);
}
