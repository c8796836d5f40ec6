/*
 * Lets the cashier pick a saved customer, create one from a typed e-mail or from a full form, or
 * send a receipt to an e-mail only. The constructor calls init(), which loads up to five customers
 * that have an e-mail, binds them to a list adapter and wires the search field. Each keystroke in
 * that field re-queries the local table and shows or hides the two e-mail buttons. Creating a
 * customer posts to the API, saves the returned id in a local row and passes that row to the
 * listener. The listener is called without a null check from item taps, creation and dismissal, so
 * setOnEventListner must run before show().
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.adapter.CustomersListAdapter;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Orders;

import io.sentry.Sentry;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerDialog extends CustomDialog implements CustomersListAdapter.ListInterface
{
    /**
     * Receives every outcome of the dialog and is called unguarded, so it has to be set before the
     * user can tap anything or the dialog can close.
     */
    protected CustomerDialogInterface onEventListner;
    /**
     * Backing list shared with the adapter: init and the search watcher clear and refill this same
     * instance, then notify the adapter.
     */
    protected ArrayList<Customers> paymentDialogCustomers = new ArrayList<>();
    protected Orders order;
    /**
     * Result of the first five-row query. The search watcher declares its own local list with the
     * same name and does not touch this field.
     */
    protected List<Customers> customersList;
    protected Base base;
    /**
     * Spinner shown while a createCustomer request runs. It is hidden on response, on failure and
     * whenever this dialog is dismissed.
     */
    protected LoadingDialog pDialog;

    public CustomerDialog (Context context, Base base)
    {
        super(context);
        this.base = base;

        // Created before init() because the callbacks wired there refer to pDialog.
        pDialog = new LoadingDialog(context);

        init();
    }

    public void setOnEventListner(CustomerDialogInterface customerDialogInterface)
    {
        this.onEventListner = customerDialogInterface;
    }

    public interface CustomerDialogInterface
    {
        void updateCustomer(Customers customer);
        void sendEmailOnly(String email);
        void closeCustomerDialog();
    }


    /**
     * Loads the record by the local id the adapter reports, passes it to the listener and closes.
     * The close also fires closeCustomerDialog through the dismiss listener set in init.
     */
    @Override
    public void OnItemClicked(long id)
    {
        onEventListner.updateCustomer(Customers.load(Customers.class, id));
        dialog.dismiss();
    }

    /**
     * Avatar taps do nothing in this dialog.
     */
    @Override
    public void OnAvatarClicked(long id)
    {
    }

    @Override
    public MaterialDialog show()
    {
        dialog = materialDialog.show();
        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white));
        dialog.getWindow().setSoftInputMode (
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return dialog;
    }

    protected void init()
    {
        // The false argument keeps the search layout out of a scroll wrapper, so the list view
        // scrolls by itself.
        materialDialog.customView(R.layout.customer_search_modal_activity, false);
        materialDialog.neutralText(context.getResources().getString(R.string.Back));
        // With both flags off, neither the back key nor a tap outside closes the dialog; only
        // Back, a selection or a finished action does.
        materialDialog.cancelable(false);
        materialDialog.canceledOnTouchOutside(false);

        // Every close path ends here, so the listener hears closeCustomerDialog after
        // updateCustomer or sendEmailOnly. A spinner left open by a pending request is also
        // hidden.
        materialDialog.dismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                onEventListner.closeCustomerDialog();
                pDialog.dismiss();
            }
        });

        // Built only to obtain the inflated custom view, whose widgets are looked up and wired
        // below.
        final MaterialDialog dialog = materialDialog.build();

        dialog.getWindow().setSoftInputMode (
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View view = dialog.getCustomView();

        final EditText searchCustomer = (EditText) view.findViewById(R.id.searchCustomer);
        ListView customerListView = (ListView) view.findViewById(R.id.customer_listview);
        ImageView addSraddButton = (ImageView) view.findViewById(R.id.create_customer);
        final Button save_and_pick_button = (Button) view.findViewById(R.id.saveAndPickButton);
        final Button send_email_only_button = (Button) view.findViewById(R.id.sendEmailOnlyButton);

        // Cleared so the list holds only the rows from the query below.
        paymentDialogCustomers.clear();

        // Sorted by full name, skipping customers whose e-mail equals the empty string, and capped
        // at five rows.
        customersList = new Select().from(Customers.class).where("email!=?", "").orderBy("fullname ASC").limit(5).execute();

        for(Customers customers : customersList)
        {
            paymentDialogCustomers.add(customers);
        }

        // Creates a customer whose name and e-mail are both the typed text. The button is only
        // visible while the text passes isValidEmail, and the check is repeated here before
        // sending.
        save_and_pick_button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(!Base.isValidEmail(searchCustomer.getText().toString()))
                {
                    Toast.makeText(context, "Zadejte správně e-mail", Toast.LENGTH_SHORT).show();
                }else{


                    // The id "new" in the payload asks for a new record; invoice_name and
                    // invoice_email both carry the raw, untrimmed search text.
                    JsonObject invoiceData = new JsonObject();

                    invoiceData.addProperty("invoice_name", searchCustomer.getText().toString());
                    invoiceData.addProperty("invoice_email", searchCustomer.getText().toString());
                    invoiceData.addProperty("id", "new");
                    WelrarioAPI api = base.getInterfaceService();

                    pDialog.show(context.getResources().getString(R.string.PleaseWait));
                    // The auth token and device id from Base go with the request. enqueue runs it
                    // in the background and answers through the callback below.
                    Call<JsonObject> call = api.createCustomer(base.getAuthToken(), base.getUniqueDeviceId(), invoiceData);
                    call.enqueue(new Callback<JsonObject>()
                    {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
                        {
                            // Retrofit's body() is null for a non-2xx response, and a missing err,
                            // data or id field makes get() return null. Either case throws a
                            // NullPointerException, which the catch below shows as the offline
                            // toast.
                            JsonObject jsonObject = response.body();
                            try
                            {
                                // A non-zero err leaves the dialog open with no message; only the
                                // spinner is hidden below.
                                if (jsonObject.get("err").getAsInt() == 0)
                                {
                                    JsonElement res = jsonObject.get("data").getAsJsonObject().getAsJsonObject();

                                    Customers customers = new Customers();
                                    // Only the server id comes from the response. Name and e-mail
                                    // are read again from the search field when the response
                                    // arrives.
                                    customers.setCustomerId(res.getAsJsonObject().get("id").getAsInt());
                                    customers.setFullName(searchCustomer.getText().toString());
                                    customers.setEmail(searchCustomer.getText().toString());
                                    // A customer created this way has no discount and is marked to
                                    // get e-mailed receipts.
                                    customers.setDefault_discout(0);
                                    customers.setEmailReceiptPreference(true);
                                    // Saved locally before the listener is called, so the listener
                                    // receives a stored row.
                                    customers.save();

                                    onEventListner.updateCustomer(customers);
                                    // The outer instance is needed because dialog inside the
                                    // callback would not name the field. This dismissal also
                                    // triggers closeCustomerDialog.
                                    CustomerDialog.this.dialog.dismiss();
                                }
                            }catch(NullPointerException npe){
                                Toast.makeText(context, context.getResources().getString(R.string.CashdeskIsInOfflineRezim), Toast.LENGTH_LONG).show();
                            }


                            // Reached on success, on a non-zero err and after the caught
                            // exception, so the spinner never stays up after a response.
                            pDialog.dismiss();
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t)
                        {
                            // Network or parsing failures are sent to Sentry before anything is
                            // shown.
                            Sentry.captureException(t);
                            pDialog.dismiss();
                            // Failure is reported to Sentry, the spinner is hidden and the offline
                            // toast is shown.
                            Toast.makeText(context, context.getResources().getString(R.string.CashdeskIsInOfflineRezim), Toast.LENGTH_LONG).show();
                            call.cancel();
                        }
                    });
                }
            }
        });

        send_email_only_button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The e-mail is trimmed before it is validated and sent, unlike on the
                // save-and-pick path.
                String email = searchCustomer.getText().toString().trim();
                if(!Base.isValidEmail(email))
                {
                    Toast.makeText(context, "Zadejte správně e-mail", Toast.LENGTH_SHORT).show();
                }else{
                    onEventListner.sendEmailOnly(email);
                    // The dialog field is only set by show(), so the guard skips the dismissal
                    // when nothing is on screen.
                    if (null != CustomerDialog.this.dialog && CustomerDialog.this.dialog.isShowing())
                    {
                        CustomerDialog.this.dialog.dismiss();
                    }
                }
            }
        });

        // The plus icon opens the full creation form over this dialog.
        addSraddButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                newCustomer();
            }
        });

        // The adapter holds the same paymentDialogCustomers list. Registering this class routes
        // row taps to OnItemClicked and avatar taps to OnAvatarClicked.
        final CustomersListAdapter customerListAdapter = new CustomersListAdapter(context, R.layout.customer_list_search, paymentDialogCustomers);
        customerListAdapter.notifyDataSetChanged();
        customerListView.setAdapter(customerListAdapter);
        customerListAdapter.setOnItemClickListner(this);

        searchCustomer.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start,int before, int count){}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // With fewer than two characters the last result stays on screen. For example,
                // typing "n" changes nothing, while "no" runs a search, and clearing the field
                // keeps the previous rows.
                if(s.length() >= 2 )
                {
                    // Strips accents and lowercases the text. For example, "Nováková Jana" becomes
                    // "novakova jana" after NFD splits the letters from their marks and the
                    // non-ASCII marks are removed.
                    String searched_string = Normalizer.normalize(s.toString(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
                    // Splits on single spaces, so "novakova jana" yields two words. Each word goes
                    // to search() on the query, which is capped at five rows.
                    String slovo[] = searched_string.split(" ");

                    From filterCustomersQuery = new Select().from(Customers.class).search(slovo).limit(5);

                    List<Customers> customersList = filterCustomersQuery.execute();
                    paymentDialogCustomers.clear();

                    for(Customers customers : customersList)
                    {
                        paymentDialogCustomers.add(customers);
                    }
                    // The same list instance is passed back and then notified, so the rows redraw
                    // with the new result.
                    customerListAdapter.setData(paymentDialogCustomers);
                    customerListAdapter.notifyDataSetChanged();
                 }
            }

            // Runs on every change regardless of length, so both e-mail buttons appear as soon as
            // the whole text is a valid e-mail and disappear again otherwise.
            public void afterTextChanged(Editable s)
            {
                if(Base.isValidEmail(s.toString()))
                {
                    save_and_pick_button.setVisibility(View.VISIBLE);
                    send_email_only_button.setVisibility(View.VISIBLE);
                }else{
                    save_and_pick_button.setVisibility(View.GONE);
                    send_email_only_button.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Opens a second dialog with the full customer form on top of this one. After a successful
     * save both dialogs close and the listener receives the new customer.
     */
    protected void newCustomer()
    {
        MaterialDialog newCustomerMaterialDialog = new MaterialDialog.Builder(context)
                .title(R.string.CreateCustomer)
                .neutralText(context.getResources().getString(R.string.Back))
                .customView(R.layout.dialog_new_customer, true)
                .build();
        // A white background on the form window, matching the search dialog set in show().
        newCustomerMaterialDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);

        View view = newCustomerMaterialDialog.getCustomView();

        final TextView fullname = (TextView) view.findViewById(R.id.fullname);
        final TextView email = (TextView) view.findViewById(R.id.email);
        final TextView discount = (TextView) view.findViewById(R.id.discount);
        final TextView billing_ico = (TextView) view.findViewById(R.id.billing_ico);
        final TextView billing_dic = (TextView) view.findViewById(R.id.billing_dic);
        final TextView billing_street = (TextView) view.findViewById(R.id.billing_street);
        final TextView billing_city = (TextView) view.findViewById(R.id.billing_city);
        final TextView billing_postcode = (TextView) view.findViewById(R.id.billing_postcode);
        final TextView delivery_name = (TextView) view.findViewById(R.id.delivery_name);
        final TextView delivery_street = (TextView) view.findViewById(R.id.delivery_street);
        final TextView delivery_city = (TextView) view.findViewById(R.id.delivery_city);
        final TextView delivery_postcode = (TextView) view.findViewById(R.id.delivery_postcode);
        final TextView delivery_telephone = (TextView) view.findViewById(R.id.delivery_telephone);
        Button add = (Button) view.findViewById(R.id.add);
        CheckBox customer_address_info = (CheckBox) view.findViewById(R.id.customer_address_info);
        final LinearLayout customer_address_info_wrapper = (LinearLayout) view.findViewById(R.id.customer_address_info_wrapper);

        // The discount field is made visible when no employee is logged in, when the employee's
        // group is 1, or when they have discount permission. Otherwise it keeps the visibility set
        // by the layout.
        if(base.getLoggedEmployee() == null || base.getLoggedEmployee().getGroup() == 1 || base.getLoggedEmployee().isDiscountPermission())
        {
            discount.setVisibility(View.VISIBLE);
        }

        customer_address_info.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The checkbox shows or collapses the billing and delivery address section.
                customer_address_info_wrapper.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        add.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Only emptiness is checked here; the e-mail format is not validated as it is on
                // the search path.
                if( email.getText().toString().isEmpty())
                {
                    Toast.makeText(context, context.getResources().getString(R.string.EmailIsNeed), Toast.LENGTH_SHORT).show();
                }else{

                    JsonObject invoiceData = new JsonObject();

                    invoiceData.addProperty("invoice_name", fullname.getText().toString());
                    invoiceData.addProperty("invoice_email", email.getText().toString());
                    // The discount is sent as raw text, while the local row stores it as a parsed
                    // integer below.
                    invoiceData.addProperty("customer_discount", discount.getText().toString());
                    invoiceData.addProperty("ic", billing_ico.getText().toString());
                    invoiceData.addProperty("dic", billing_dic.getText().toString());
                    invoiceData.addProperty("invoice_street", billing_street.getText().toString());
                    invoiceData.addProperty("invoice_city", billing_city.getText().toString());
                    invoiceData.addProperty("invoice_postcode", billing_postcode.getText().toString());
                    invoiceData.addProperty("delivery_name", delivery_name.getText().toString());
                    invoiceData.addProperty("delivery_street", delivery_street.getText().toString());
                    invoiceData.addProperty("delivery_city", delivery_city.getText().toString());
                    invoiceData.addProperty("delivery_postcode", delivery_postcode.getText().toString());
                    invoiceData.addProperty("delivery_telephone", delivery_telephone.getText().toString());

                    invoiceData.addProperty("id", "new");
                    WelrarioAPI api = base.getInterfaceService();

                    pDialog.show(context.getResources().getString(R.string.PleaseWait));

                    Call<JsonObject> call = api.createCustomer(base.getAuthToken(), base.getUniqueDeviceId(), invoiceData);
                    call.enqueue(new Callback<JsonObject>()
                    {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
                        {
                            JsonObject jsonObject = response.body();
                            try
                            {
                                if (jsonObject.get("err").getAsInt() == 0)
                                {
                                    // data must be a JSON object; otherwise getAsJsonObject throws
                                    // an IllegalStateException, which the NullPointerException
                                    // catch does not handle.
                                    JsonElement res = jsonObject.get("data").getAsJsonObject().getAsJsonObject();

                                    Customers customers = new Customers();
                                    customers.setCustomerId(res.getAsJsonObject().get("id").getAsInt());
                                    customers.setFullName(fullname.getText().toString());
                                    customers.setEmail(email.getText().toString());
                                    customers.setEmailReceiptPreference(true);
                                    // For example, " 15 " is trimmed and stored as 15, while an
                                    // empty field or "abc" throws NumberFormatException and falls
                                    // back to 0.
                                    try
                                    {
                                        customers.setDefault_discout(Integer.valueOf(discount.getText().toString().trim()));
                                    }catch (NullPointerException | NumberFormatException npe){
                                        customers.setDefault_discout(0);
                                    }
                                    customers.save();

                                    onEventListner.updateCustomer(customers);
                                    // Closes the form and then the search dialog; the second
                                    // dismissal fires closeCustomerDialog.
                                    newCustomerMaterialDialog.dismiss();
                                    dialog.dismiss();
                                }
                            }catch(NullPointerException npe){
                                Toast.makeText(context, context.getResources().getString(R.string.CashdeskIsInOfflineRezim), Toast.LENGTH_LONG).show();
                            }

                            // Hides the spinner on every response path, matching the save-and-pick
                            // callback.
                            pDialog.dismiss();
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t)
                        {
                            Sentry.captureException(t);
                            pDialog.dismiss();
                            Toast.makeText(context, context.getResources().getString(R.string.CashdeskIsInOfflineRezim), Toast.LENGTH_LONG).show();
                            call.cancel();
                        }
                    });
                }
            }
        });
        // Shown right away; each call builds a fresh form with empty fields.
        newCustomerMaterialDialog.show();
    }
}
