/*
 * Refreshes one customer's stored details from the server and notifies a listener when the request
 * ends. reloadCredit sends the auth token, device id and the model's customer id through CallApi,
 * with this controller registered as the callback target. On success, onFinishOk copies the
 * response fields onto the Customers model held by the base controller and saves it; on failure a
 * dialog shows the message. Both outcomes end by calling customerCreditReloaded, so the listener
 * must be set before reloadCredit runs.
 */
package cz.welrario.pos.customers.controller;

import android.content.Context;

import com.google.gson.JsonObject;

import cz.welrario.pos.BaseController;
import cz.welrario.pos.Constant;
import cz.welrario.pos.api.CallApi;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.welrarioDialog.WelrarioDialog;
import cz.welrario.pos.utils.JsonUtils;

import retrofit2.Call;

/**
 * Controller pro customers
 */
public class CustomerController extends BaseController implements CallApi.CallApiInterface {

    protected CustomerControllerInterface onEventListner;

    public CustomerController(Context context) {
        super(context);
    }

    public interface CustomerControllerInterface {
        void customerCreditReloaded();
    }

    public void setOnEventListner(CustomerControllerInterface onClickedListener) {
        this.onEventListner = onClickedListener;
    }

    /**
     * Reaload customer details(Credit..)
     */
    public void reloadCredit() {

        Call<JsonObject> call = getInterfaceService().reloadCredit(getAuthToken(), getUniqueDeviceId(), this.getModel().getCustomerId());
        CallApi callApi = new CallApi(context);
        callApi.setOnEventListner(this);
        callApi.call(call);
    }

    /**
     * The base controller's model is cast without a check, so it must be a Customers instance
     * before reloadCredit or either callback runs.
     */
    protected Customers getModel() {
        return (Customers) this.model;
    }

    @Override
    public void onFinishOk(Context context, JsonObject response) {
        Customers customerEntity = this.getModel();
        customerEntity.setFullName(response.get("invoice_name").getAsString());
        customerEntity.setNote(JsonUtils.ifNullString(response.getAsJsonObject().get("note"), ""));
        customerEntity.setAvatar(Constant.pref_url_cdn + response.getAsJsonObject().get("image_src").getAsString());

        // A JSON null discount is stored as 0; any other value is read as an int.
        if (response.getAsJsonObject().get("customer_discount").isJsonNull()) customerEntity.setDefault_discout(0);
        else customerEntity.setDefault_discout(response.getAsJsonObject().get("customer_discount").getAsInt());

        // A JSON null credit becomes 0.0; any other value is read as a double.
        if (response.getAsJsonObject().get("credit").isJsonNull()) customerEntity.setCredit(0D);
        else customerEntity.setCredit(response.getAsJsonObject().get("credit").getAsDouble());

        customerEntity.setContact(JsonUtils.ifNullString(response.getAsJsonObject().get("delivery_telephone"), ""));
        customerEntity.setDelivery_address(JsonUtils.ifNullString(response.getAsJsonObject().get("delivery_address"), ""));
        customerEntity.setBilling_address(JsonUtils.ifNullString(response.getAsJsonObject().get("billing_address"),""));
        customerEntity.setBarcode(JsonUtils.ifNullString(response.getAsJsonObject().get("barcode"), ""));
        customerEntity.setEmail(JsonUtils.ifNullString(response.getAsJsonObject().get("delivery_email"), ""));
        // Saves only after every field is set, so the listener called next sees the updated
        // record.
        customerEntity.save();
        onEventListner.customerCreditReloaded();
    }

    @Override
    public void onFinishFailed(Context context, String message) {
        new WelrarioDialog(context, message, 1).show();
        // Failure fires the same callback as success, so the listener learns that the request
        // ended either way.
        onEventListner.customerCreditReloaded();
    }
}
