/*
 * Lists the customers stored on the device, filters them as the user types in the toolbar search,
 * and lets the user pick one or create a new one on the backend. onCreate wires up the shared Base
 * helper and the customer display bus, then initCustomerList loads customers into the static
 * customers list that backs CustomersListAdapter. The search listener refills that same list and
 * notifies the adapter. Creating a customer posts the dialog fields, saves the returned id locally
 * and rebuilds the list. Picking a row stores its id in default shared preferences under
 * "pref_customer_id" and closes the screen, so the calling screen reads the choice from there.
 */
package cz.welrario.pos;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.adapter.CustomersListAdapter;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.customerDisplay.CustomerDisplayBus;
import cz.welrario.pos.dialog.CustomerCardHelper;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.utils.Blocker;

import io.sentry.Sentry;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements three listener interfaces so that Base, the list adapter and the display bus can call
 * back into this screen; only OnAvatarClicked and OnItemClicked do any work here.
 */
public class SearchCustomers extends AppCompatActivity implements Base.BaseInterface,
        CustomersListAdapter.ListInterface,
        CustomerDisplayBus.CustomerDisplayBusInterface {

    private Base base;

    protected CustomerDisplayBus customerDisplayBus;

    ArrayAdapter<String> myAdapter;
    JSONParser jParser = new JSONParser();

    CustomersListAdapter customerListAdapter;
    ListView customerslist;
    /**
     * Static, so it is one list for every instance of this screen. The adapter is given this exact
     * list, and both initCustomerList and the search listener clear and refill it in place rather
     * than replacing it.
     */
    static ArrayList<Customers> customers = new ArrayList<Customers>();
    FloatingActionButton addCustomer;

    /**
     * Guards the create button: when block() returns true the click is dropped before any request
     * is built.
     */
    protected Blocker blocker = new Blocker();

    View decorView;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (getResources().getBoolean(R.bool.is_phone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customers);
        Window window = this.getWindow();
        window.setStatusBarColor(Color.parseColor("#303F9F"));

        this.decorView = this.getWindow().getDecorView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.CustomersList);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        base = new Base(SearchCustomers.this, "");
        base.setOnExecuteListner(this);

        // The bus is built from the first stored CustomerDisplay row. hello() is sent only if
        // connectSecondaryDisplay left the bus connected.
        customerDisplayBus = new CustomerDisplayBus(SearchCustomers.this, base, (CustomerDisplay) new Select().from(CustomerDisplay.class).executeSingle());
        customerDisplayBus.setOnEventListner(this);
        customerDisplayBus.connectSecondaryDisplay(false);
        if(customerDisplayBus.isConnected()){
            customerDisplayBus.hello();
        }

        initCustomerList();

        // A "barcode" extra opens the create dialog at once with that barcode filled in.
        String barcode = getIntent().getStringExtra("barcode");
        if(barcode != null){
            showCreateCustomerDialog(barcode);
        }
    }

    /**
     * Used by the floating add button path, so the barcode field starts empty.
     */
    private void showCreateCustomerDialog()
    {
        showCreateCustomerDialog(null);
    }

    private void showCreateCustomerDialog(String barcode)
    {
        // The field views are final because both the add click listener and the later network
        // callback read them after this method has returned.
        final MaterialDialog dialogNewCustomer = new MaterialDialog.Builder(this)
                .title(R.string.CreateCustomer)
                .neutralText(getResources().getString(R.string.Back))
                .customView(R.layout.dialog_new_customer, true)
                .build();

        View view = dialogNewCustomer.getCustomView();

        final TextView fullname = (TextView)view.findViewById(R.id.fullname);
        final TextView barcodeField = (TextView)view.findViewById(R.id.barcode);
        if(barcode != null) {
            barcodeField.setText(barcode);
        }
        final TextView email = (TextView)view.findViewById(R.id.email);
        final TextView discount = (TextView)view.findViewById(R.id.discount);
        final TextView billing_ico = (TextView)view.findViewById(R.id.billing_ico);
        final TextView billing_dic = (TextView)view.findViewById(R.id.billing_dic);
        final TextView billing_street = (TextView)view.findViewById(R.id.billing_street);
        final TextView billing_city = (TextView)view.findViewById(R.id.billing_city);
        final TextView billing_postcode = (TextView)view.findViewById(R.id.billing_postcode);
        final TextView delivery_name = (TextView)view.findViewById(R.id.delivery_name);
        final TextView delivery_street = (TextView)view.findViewById(R.id.delivery_street);
        final TextView delivery_city = (TextView)view.findViewById(R.id.delivery_city);
        final TextView delivery_postcode = (TextView)view.findViewById(R.id.delivery_postcode);
        final TextView delivery_telephone = (TextView)view.findViewById(R.id.delivery_telephone);
        final Button add = (Button)view.findViewById(R.id.add);
        CheckBox customer_address_info = (CheckBox)view.findViewById(R.id.customer_address_info);
        final LinearLayout customer_address_info_wrapper = (LinearLayout)view.findViewById(R.id.customer_address_info_wrapper);

        // The discount field is made visible when no employee is logged in, when the employee is
        // in group 1, or when they have discount permission; otherwise it keeps the visibility set
        // in the layout.
        if(base.getLoggedEmployee() == null || (base.getLoggedEmployee().getGroup() == 1 || base.getLoggedEmployee().isDiscountPermission())){
            discount.setVisibility(View.VISIBLE);
        }

        customer_address_info.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked hides the address block with GONE, but its fields are still read and
                // sent on submit.
                customer_address_info_wrapper.setVisibility(isChecked?View.VISIBLE:View.GONE);
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (blocker.block()) {
                    return;
                }

                // Every field goes as a string, blank ones as empty strings, and "id" is "new", so
                // the backend receives a create rather than an update.
                JsonObject data = new JsonObject();
                data.addProperty("invoice_name", fullname.getText().toString());
                data.addProperty("invoice_email", email.getText().toString());
                data.addProperty("customer_discount", discount.getText().toString());
                data.addProperty("ic", billing_ico.getText().toString());
                data.addProperty("dic", billing_dic.getText().toString());
                data.addProperty("invoice_street", billing_street.getText().toString());
                data.addProperty("invoice_city", billing_city.getText().toString());
                data.addProperty("invoice_postcode", billing_postcode.getText().toString());
                data.addProperty("delivery_name", delivery_name.getText().toString());
                data.addProperty("delivery_street", delivery_street.getText().toString());
                data.addProperty("delivery_city", delivery_city.getText().toString());
                data.addProperty("delivery_postcode", delivery_postcode.getText().toString());
                data.addProperty("delivery_telephone", delivery_telephone.getText().toString());
                data.addProperty("barcode", barcodeField.getText().toString());
                data.addProperty("id", "new");

                WelrarioAPI welrario = base.getInterfaceService();
                Call<JsonObject> request = welrario.createCustomer(base.auth_token, base.device_id, data);
                request.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // A missing body, or a body without "err" or "data", throws
                        // NullPointerException on the chained get calls; the catch below turns
                        // that into the offline toast. A non-zero err does nothing, and the dialog
                        // stays open.
                        JsonObject body = response.body();
                        try {
                            if (body.get("err").getAsInt() == 0) {
                                JsonElement customerJson = body.get("data").getAsJsonObject().getAsJsonObject();

                                //zapiseme zakaznika do databaze
                                Customers customer = new Customers();
                                // Only the id returned by the backend plus name, email and
                                // discount are stored locally. Address and barcode exist only on
                                // the backend.
                                customer.setCustomerId(customerJson.getAsJsonObject().get("id").getAsInt());
                                customer.setFullName(fullname.getText().toString());
                                customer.setEmail(email.getText().toString());
                                try {
                                    // The text is trimmed before parsing, so "15 " becomes 15. An
                                    // empty or non-numeric entry such as "abc" throws
                                    // NumberFormatException and the stored discount falls back to
                                    // 0.
                                    customer.setDefault_discout(Integer.valueOf(discount.getText().toString().trim()));
                                }catch (NullPointerException e){
                                    customer.setDefault_discout(0);
                                }catch (NumberFormatException e){
                                    customer.setDefault_discout(0);
                                }

                                customer.save();

                                // Rebuilds the list and adapter from the database, so the new
                                // customer shows up only if it falls within the first 100 by name.
                                initCustomerList();
                                dialogNewCustomer.dismiss();

                            }
                        }catch (NullPointerException e){
                            Toast.makeText(SearchCustomers.this, getResources().getString(R.string.CashdeskIsInOfflineRezim), Toast.LENGTH_LONG).show();
                        }

                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A transport failure is reported to Sentry and shown as the offline
                        // toast. The dialog stays open.
                        Sentry.captureException(t);
                        Toast.makeText(SearchCustomers.this, getResources().getString(R.string.CashdeskIsInOfflineRezim), Toast.LENGTH_LONG).show();
                        call.cancel();
                    }
                });
            }
        });

        dialogNewCustomer.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search, menu);

        // The search view comes from the action view of the R.menu.search item, and the query
        // listener is attached to it.
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Assumes current activity is the searchable activity
        if(searchManager != null) {
            // Links the view to this activity's searchable configuration, and only when the search
            // service is available.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        searchView.setIconifiedByDefault(true);


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Queries shorter than two characters leave the list exactly as it was, including
                // earlier results.
                if(newText.length() >= 2) {
                    List<Customers> customersFromDB;

                    // strip diacritics so the query matches plain ASCII search terms
                    String query = newText;
                    // NFD splits accented letters into a base letter plus a combining mark, and
                    // the regex then drops every non-ASCII character. For example "Šíma" becomes
                    // "sima" after lowercasing.
                    query = Normalizer.normalize(query, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
                    // Each space-separated word becomes its own search term: "jan novak" gives
                    // ["jan", "novak"].
                    String[] queryParam = query.split(" ");

                    // The terms go to the model's search query, and at most 100 rows come back.
                    customersFromDB = new Select().from(Customers.class).search(queryParam).limit(100).execute();

                    customers.clear();
                    for (Customers customer : customersFromDB) {
                        customers.add(customer);
                    }

                    // The adapter already holds this same list; setData and notifyDataSetChanged
                    // make it redraw with the new contents.
                    customerListAdapter.setData(customers);
                    customerListAdapter.notifyDataSetChanged();
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Submitting only hides the keyboard, because filtering has already happened on
                // each text change.
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }
        });
        return true;
    }

    /**
     * Called from onCreate and after a successful create. Each call looks up the views again,
     * reattaches the add-button handler and replaces the adapter with a new one over the shared
     * list.
     */
    public void initCustomerList(){
        addCustomer = (FloatingActionButton)findViewById(R.id.btn_add_customer);
        addCustomer.setOnClickListener(handlerAddCustomer);

        customers.clear();

        // The default list is the first 100 customers ordered by the fullname column in ascending
        // order.
        for (Customers cust : new Select().from(Customers.class).orderBy("fullname ASC").limit(100).execute()) {
            customers.add(cust);
        }

        customerslist = (ListView) findViewById(R.id.customerslist);
        customerListAdapter = new CustomersListAdapter(getApplicationContext(), R.layout.customer_list, customers);
        customerListAdapter.notifyDataSetChanged();
        customerslist.setAdapter(customerListAdapter);
        customerListAdapter.setOnItemClickListner(this);
    }

    View.OnClickListener handlerAddCustomer = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The helper receives a callback that opens the create dialog without a barcode.
            CustomerCardHelper.showAddCustomer(SearchCustomers.this, SearchCustomers.this.getResources().getString(R.string.CreateCustomer),
                    () -> showCreateCustomerDialog());
        }
    };

    @Override
    public void onBackPressed() {
        // Finishing without writing "pref_customer_id" leaves any earlier selection unchanged for
        // the caller.
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, closes the screen without selecting a customer.
        item.getItemId();
        this.finish();
        return true;
    }

    @Override
    public void CancalInvoice(boolean cancal) {

    }

    @Override
    public void UpdateCustomer(Customers customer) {

    }

    @Override
    public void FinishTransaction(Object transaction_what) {

    }

    @Override
    public void UpdateOrder(Orders order) {

    }

    @Override
    public void FinishEET(Orders order) {

    }

    @Override
    public void SendMessage(String message) {

    }

    @Override
    public void TransactionNotSend(Object transaction_what, String reason) {

    }

    @Override
    public void FinishOrder(Object order) {

    }

    @Override
    public void ReorderItem() {

    }

    @Override
    public void customerDisplayMessage(String command) {

    }

    @Override
    public void customerDisplayRequest() {

    }

    @Override
    public void OrderPrinted(Orders order, int status, String message) {

    }

    @Override
    public void OnAvatarClicked(long id) {
        // The id is the local row id, used to load the full record for the customer card.
        Customers customer = Customers.load(Customers.class, id);

        CustomerCardHelper.show(this, base, customer);
    }

    @Override
    public void OnItemClicked(long customer_id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("pref_customer_id", customer_id);
        // commit writes synchronously, so the id is stored before finish returns control to the
        // previous screen.
        editor.commit();
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Disconnects only when connected, and before the superclass tears the activity down.
        if(customerDisplayBus.isConnected()){
            customerDisplayBus.disconnect();
        }
        super.onDestroy();
    }
}
