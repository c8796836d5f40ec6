/*
 * Declares the server's HTTP endpoints as Retrofit methods; a proxy from
 * ServicePaymentGenerator.createService turns each one into a Call that sends nothing until it is
 * enqueued or executed, and each Call can run once. All methods but loadLabel return
 * Call<JsonObject>, the type CallApi.call consumes by reading err, data and msg. Most requests
 * carry token and register headers supplied per call, and Retrofit omits any @Header whose value
 * is null. Placeholders in braces are filled by name from @Path arguments, which Retrofit
 * URL-encodes.
 */
package cz.welrario.pos.api;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WelrarioAPI {

    @Headers("Content-Type: application/json")
    @POST("/shift")
    Call<JsonObject> shiftOpen(@Header("token") String token,@Header("register") String register,@Body JsonObject jsonObject);

    @Headers("Content-Type: application/json")
    @POST("/shift/end")
    Call<JsonObject> shiftClose(@Header("token") String token,@Header("register") String register,@Body JsonObject jsonObject);

    /**
     * Has the same header pair and body as shiftOpen and shiftClose; only the path differs, so the
     * server tells the three apart by URL.
     */
    @Headers("Content-Type: application/json")
    @POST("/shift/from_pos")
    Call<JsonObject> pushShift(@Header("token") String token,@Header("register") String register,@Body JsonObject jsonObject);

    @Headers("Content-Type: application/json")
    @POST("/eetdata")
    Call<JsonObject> editEET(@Header("token") String token,@Header("register") String register,@Body JsonObject jsonObject);

    /**
     * Sends no token or register header, so it can run before any token exists; all input travels
     * in the body.
     */
    @Headers("Content-Type: application/json")
    @POST("/setup/login")
    Call<JsonObject> authenticate(@Body JsonObject jsonObject);

    @Headers("Content-Type: application/json")
    @POST("/setup/pin")
    Call<JsonObject> loginbypin(@Body JsonObject jsonObject);

    @Headers("Content-Type: application/json")
    @POST("/setup/forgetpass")
    Call<JsonObject> forgetPassword(@Body JsonObject jsonObject);

    /**
     * An item_id of 42 yields GET /item/42/recipe; a primitive long cannot be null, unlike the
     * Long-typed paths further down.
     */
    @GET("/item/{item_id}/recipe")
    @Headers("Content-Type: application/json")
    Call<JsonObject> getItemRecipe(@Header("token") String token, @Header("register") String register, @Path("item_id") long item_id);

    /**
     * This is the only endpoint that returns raw ResponseBody, so Gson does not parse the reply,
     * and the caller reads and closes the stream itself.
     */
    @GET("/template/v2pro/{code}/{id}")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> loadLabel(@Header("token") String token, @Header("register") String register, @Path("code") String code, @Path("id") long id);

    @GET("/shift/clockin/{employee_id}")
    Call<JsonObject> clockin(@Header("token") String token, @Header("register") String register, @Path("employee_id") long id);

    @GET("/shift/clockout/{employee_id}")
    Call<JsonObject> clockout(@Header("token") String token, @Header("register") String register, @Path("employee_id") long id);

    /**
     * Headerless like authenticate; the JsonObject body is the only input.
     */
    @POST("/setup")
    @Headers("Content-Type: application/json")
    Call<JsonObject> registration(@Body JsonObject jsonObject);

    @POST("/setup/device")
    @Headers("Content-Type: application/json")
    Call<JsonObject> getToken(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    @POST("/sendlog")
    @Headers("Content-Type: application/json")
    Call<JsonObject> sendLog(@Body JsonObject jsonObject);

    /**
     * Only the token header is sent, with no register header, as with getCategories and
     * getRegisterCategories.
     */
    @GET("/shift/last")
    Call<JsonObject> getLastShift(@Header("token") String token);

    /**
     * element_id is a boxed Long; passing null makes Retrofit throw IllegalArgumentException while
     * building the request, because path values must not be null.
     */
    @GET("/element/{element_id}")
    @Headers("Content-Type: application/json")
    Call<JsonObject> getElement(@Header("token") String token, @Header("register") String register, @Path("element_id") Long element_id);

    @GET("/item/{item_id}")
    @Headers("Content-Type: application/json")
    Call<JsonObject> getItem(@Header("token") String token, @Header("register") String register, @Path("item_id") Long item_id);

    /**
     * DELETE uses the plural /items path while getItem reads from the singular /item path; both
     * put the id in a single path segment.
     */
    @DELETE("/items/{id}")
    @Headers("Content-Type: application/json")
    Call<JsonObject> deleteItem(@Header("token") String token, @Header("register") String register, @Path("id") long id);

    /**
     * updateItem(t, r, json, 7) sends PUT /items/7 with json as the body; argument order does not
     * matter, because each annotation binds its value by role.
     */
    @PUT("/items/{item_id}")
    @Headers("Content-Type: application/json")
    Call<JsonObject> updateItem(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject, @Path("item_id") long item_id);

    @POST("/items")
    @Headers("Content-Type: application/json")
    Call<JsonObject> createItem(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    @GET("/orders/invoiceid/next")
    Call<JsonObject> getInvoiceId(@Header("token") String token, @Header("register") String register);

    @GET("/item/{item_id}/element")
    @Headers("Content-Type: application/json")
    Call<JsonObject> getElementByItem(@Header("token") String token, @Header("register") String register, @Path("item_id") Long item_id);

    @GET("/item/{item_id}/buttons")
    @Headers("Content-Type: application/json")
    Call<JsonObject> getButtonByItem(@Header("token") String token, @Header("register") String register, @Path("item_id") Long item_id);

    @POST("/setup/checkemail")
    @Headers("Content-Type: application/json")
    Call<JsonObject> checkEmail(@Body JsonObject jsonObject);

    @GET("/checkupdate")
    @Headers("Content-Type: application/json")
    Call<JsonObject> checkUpdate(@Header("token") String token, @Header("register") String register);

    @GET("/orders/{order_id}")
    @Headers("Content-Type: application/json")
    Call<JsonObject> getOrder(@Header("token") String token, @Header("register") String register, @Path("order_id") Long order_id);

    /**
     * page and partial are primitive ints and always appear, so page 2 with partial 1 sends GET
     * /sync-pos/items?page=2&partial=1; the next three sync methods take the same pair.
     */
    @GET("/sync-pos/items")
    @Headers("Content-Type: application/json")
    Call<JsonObject> syncItems(@Header("token") String token, @Header("register") String register, @Query("page") int page, @Query("partial") int partial);

    @GET("/sync-pos/buttons")
    @Headers("Content-Type: application/json")
    Call<JsonObject> syncButtons(@Header("token") String token, @Header("register") String register, @Query("page") int page, @Query("partial") int partial);

    @GET("/sync-pos/elements")
    @Headers("Content-Type: application/json")
    Call<JsonObject> syncElements(@Header("token") String token, @Header("register") String register, @Query("page") int page, @Query("partial") int partial);

    @GET("/sync-pos/customers")
    @Headers("Content-Type: application/json")
    Call<JsonObject> syncCustomers(@Header("token") String token, @Header("register") String register, @Query("page") int page, @Query("partial") int partial);

    /**
     * GET /rdm/commands; acknowledgeCommand below posts to /rdm/commands/{commandId}/ack under the
     * same prefix.
     */
    @GET("/rdm/commands")
    @Headers("Content-Type: application/json")
    Call<JsonObject> getPendingCommands(@Header("token") String token, @Header("register") String register);

    /**
     * Besides token and register, this sends version, versioncode and environment headers; each is
     * a String, so a null value is simply left out of the request.
     */
    @POST("/sync-pos/settings")
    @Headers("Content-Type: application/json")
    Call<JsonObject> syncSettings(@Header("token") String token, @Header("register") String register, @Header("version") String version, @Header("versioncode") String versioncode, @Header("environment") String environment, @Body JsonObject jsonObject);

    @GET("/sync-pos/modifiers")
    @Headers("Content-Type: application/json")
    Call<JsonObject> syncModifiers(@Header("token") String token, @Header("register") String register);

    @GET("/sync-pos/orders")
    @Headers("Content-Type: application/json")
    Call<JsonObject> syncOrders(@Header("token") String token, @Header("register") String register);

    /**
     * Takes page but no partial query, so page 3 gives GET /sync-pos/item-dependents?page=3.
     */
    @GET("/sync-pos/item-dependents")
    @Headers("Content-Type: application/json")
    Call<JsonObject> syncItemDependents(@Header("token") String token, @Header("register") String register, @Query("page") int page);

    /**
     * Same five headers as syncSettings, but posted to /syncpos, a path without the hyphen that
     * the other sync endpoints use.
     */
    @Headers("Content-Type: application/json")
    @POST("/syncpos")
    Call<JsonObject> syncData(@Header("token") String token, @Header("register") String register, @Header("version") String version, @Header("versioncode") String versioncode, @Header("environment") String environment, @Body JsonObject jsonObject);

    @Headers("Content-Type: application/json")
    @POST("/sync-pos/finish")
    Call<JsonObject> syncFinish(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    /**
     * The int fills the last path segment, so 123 yields GET /qrplatba/check/123.
     */
    @GET("/qrplatba/check/{variable}")
    @Headers("Content-Type: application/json")
    Call<JsonObject> checkQRPlatba(@Header("token") String token, @Header("register") String register, @Path("variable") int variable);

    @Headers("Content-Type: application/json")
    @POST("/register/pushy")
    Call<JsonObject> registerPushy(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    @Headers("Content-Type: application/json")
    @POST("/register/googletoken")
    Call<JsonObject> googleToken(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    /**
     * Has no headers or parameters; the reply must still be JSON, otherwise Gson conversion fails
     * and the Call reports failure.
     */
    @GET("/ping")
    Call<JsonObject> ping();

    /**
     * A GET on the same /customers path that createCustomer posts to, with the id appended.
     */
    @GET("/customers/{customer_id}")
    Call<JsonObject> reloadCredit(@Header("token") String token, @Header("register") String register, @Path("customer_id") long customer_id);

    /**
     * A barcode that contains a slash is percent-encoded as %2F, so it stays one path segment
     * instead of adding a level to the URL.
     */
    @GET("/loyalty/{barcode}")
    Call<JsonObject> loadLoyaltyCard(@Header("token") String token,
                                           @Header("register") String register,
                                           @Path("barcode") String barcode);
    @GET("/loyalty/customer/{customer_id}")
    Call<JsonObject> loadLoyaltyCardByCustomer(@Header("token") String token,
                                         @Header("register") String register,
                                         @Path("customer_id") long customer_id);

    @POST("/setup/quick-login")
    @Headers("Content-Type: application/json")
    Call<JsonObject> quickLogin(@Body JsonObject jsonObject);

    /**
     * Headerless like quickLogin; the two differ only by path.
     */
    @POST("/setup/quick-login-v2")
    @Headers("Content-Type: application/json")
    Call<JsonObject> quickLoginV2(@Body JsonObject jsonObject);

    /**
     * Hits /barcode/{barcode}, while getItemByBarcode uses /item/barcode/{barcode}; both are GETs
     * with the same three arguments and the same path encoding.
     */
    @GET("/barcode/{barcode}")
    @Headers("Content-Type: application/json")
    Call<JsonObject> getMixedByBarcode(@Header("token") String token,
                                       @Header("register") String register,
                                       @Path("barcode") String barcode);

    @GET("/item/barcode/{barcode}")
    @Headers("Content-Type: application/json")
    Call<JsonObject> getItemByBarcode(@Header("token") String token,
                                       @Header("register") String register,
                                       @Path("barcode") String barcode);

    @POST("/mail/receipt")
    @Headers("Content-Type: application/json")
    Call<JsonObject> emailReceipt(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    @POST("/printer")
    @Headers("Content-Type: application/json")
    Call<JsonObject> addPrinter(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    @POST("/qrplatba/create")
    @Headers("Content-Type: application/json")
    Call<JsonObject> createQRPlatba(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    /**
     * Takes neither token nor register; the string goes into the path after encoding.
     */
    @GET("/ares/{ares}")
    @Headers("Content-Type: application/json")
    Call<JsonObject> ares(@Path("ares") String ares);

    @POST("/customers")
    @Headers("Content-Type: application/json")
    Call<JsonObject> createCustomer(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    /**
     * PUT with a body to /register/tabs/button; reorderButton below uses the same prefix with two
     * numeric segments.
     */
    @PUT("/register/tabs/button")
    @Headers("Content-Type: application/json")
    Call<JsonObject> updateButton(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    @DELETE("/printer/{printer_id}")
    @Headers("Content-Type: application/json")
    Call<JsonObject> deletePrinter(@Header("token") String token, @Header("register") String register, @Path("printer_id") long printer_id);

    /**
     * Only the token header is sent, with no Content-Type line.
     */
    @GET("/tables/categories")
    Call<JsonObject> getCategories(@Header("token") String token);

    /**
     * Placeholders bind by name, so although order_id is declared first, printReceiptOnCloud(t, r,
     * 5L, 9L) requests /printer/9/print/receipt/5; a null Long for either one throws before
     * anything is sent.
     */
    @GET("/printer/{printer_id}/print/receipt/{order_id}")
    Call<JsonObject> printReceiptOnCloud(@Header("token") String token,
                                                  @Header("register") String register,
                                                  @Path("order_id") Long order_id,
                                                  @Path("printer_id") Long printer_id);

    @POST("/payinspayouts")
    @Headers("Content-Type: application/json")
    Call<JsonObject> setPayinPayout(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    /**
     * drop and target fill the two segments in that order, so 3 and 8 give PUT /register/tabs/3/8,
     * with no body.
     */
    @PUT("/register/tabs/{drop}/{target}")
    @Headers("Content-Type: application/json")
    Call<JsonObject> reorderButton(@Header("token") String token, @Header("register") String register, @Path("drop") long drop, @Path("target") long target);

    @POST("/etrzby")
    @Headers("Content-Type: application/json")
    Call<JsonObject> sendToEET(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    @GET("/topos/items")
    @Headers("Content-Type: application/json")
    Call<JsonObject> downloadItems(@Header("token") String token, @Header("register") String register);

    @GET("/tip/{employee_id}")
    Call<JsonObject> reloadGraduity(@Header("token") String token, @Header("register") String register, @Path("employee_id") long employee_id);

    @POST("/setup/newsalespoint")
    @Headers("Content-Type: application/json")
    Call<JsonObject> newSalesPoint(@Body JsonObject jsonObject);

    /**
     * Adds an employee header alongside token and register, so a null employee string drops just
     * that header.
     */
    @Headers("Content-Type: application/json")
    @POST("/v3/register/report")
    Call<JsonObject> getReport(@Header("token") String token, @Header("register") String register, @Header("employee") String employee, @Body JsonObject jsonObject);

    @Headers("Content-Type: application/json")
    @POST("/pos/events")
    Call<JsonObject> sendPosEvents(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    @Headers("Content-Type: application/json")
    @POST("/warehouse/work")
    Call<JsonObject> createDeposit(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    /**
     * This is a POST with a body rather than a GET, although its path ends in next like
     * getInvoiceId; getOrderIdBar below has the same shape.
     */
    @Headers("Content-Type: application/json")
    @POST("/orders/orderidkitchen/next")
    Call<JsonObject> getOrderIdKitchen(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    @Headers("Content-Type: application/json")
    @POST("/orders/orderidbar/next")
    Call<JsonObject> getOrderIdBar(@Header("token") String token, @Header("register") String register, @Body JsonObject jsonObject);

    /**
     * A POST to /orders/filtered with all input in the JSON body rather than in query parameters.
     */
    @Headers("Content-Type: application/json")
    @POST("/orders/filtered")
    Call<JsonObject> getOrders(@Header("token") String token,
                               @Header("register") String register,
                               @Body JsonObject jsonObject);

    @Headers("Content-Type: application/json")
    @POST("/v2/orders")
    Call<JsonObject> createOrder(@Header("token") String token,
                                 @Header("register") String register,
                                 @Body JsonObject jsonObject);

    @Headers("Content-Type: application/json")
    @POST("/rdm/status")
    Call<JsonObject> reportDeviceStatus(@Header("token") String token,
                                       @Header("register") String register,
                                       @Body JsonObject jsonObject);

    @Headers("Content-Type: application/json")
    @POST("/rdm/logs")
    Call<JsonObject> uploadLogs(@Header("token") String token,
                                        @Header("register") String register,
                                        @Body JsonObject jsonObject);

    /**
     * commandId is a String, so unlike the numeric paths it can hold any text, which Retrofit
     * encodes; the ack request still sends a JSON body.
     */
    @Headers("Content-Type: application/json")
    @POST("/rdm/commands/{commandId}/ack")
    Call<JsonObject> acknowledgeCommand(@Header("token") String token,
                                       @Header("register") String register,
                                       @Path("commandId") String commandId,
                                       @Body JsonObject jsonObject);

    /**
     * Only the token header is sent; sales_channel_id is a primitive int, so 4 gives GET
     * /sales-channel/4/register-categories.
     */
    @GET("/sales-channel/{sales_channel_id}/register-categories")
    @Headers("Content-Type: application/json")
    Call<JsonObject> getRegisterCategories(@Header("token") String token, @Path("sales_channel_id") int sales_channel_id);

}
