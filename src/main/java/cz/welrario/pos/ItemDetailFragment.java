/*
 * Shows one catalogue item of the back office for viewing, creating or editing, and keeps its
 * local database row and the server copy in step. onCreateView reads the chosen id from default
 * shared preferences, then loads that item or starts a blank one in edit mode. It then calls
 * initDetail, which fills the form and wires the recipe section, while initUI switches the inputs
 * between read-only and editable from the shared editable flag. saveItem validates the form,
 * writes the item locally and, when online, pushes it through sendItemToApi. Recipe loading, label
 * printing and deletion run as server calls whose results are handled in asynchronous callbacks.
 */
package cz.welrario.pos;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import cz.welrario.pos.adapter.RecipeItemAdapter;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.dialog.ItemDialog;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.dialog.PrintLabelDialog;
import cz.welrario.pos.dialog.RecipeBuilderDialog;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.RecipeEntry;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.utils.LockScrener;
import cz.welrario.pos.utils.Utils;

import fr.ganfra.materialspinner.MaterialSpinner;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Of the base and printer callbacks implemented here, only SendMessage, EpsonSnack and
 * printerMessage act, each by showing a toast; the other overrides at the end have empty bodies.
 */
public class ItemDetailFragment extends Fragment implements Base.BaseInterface, PrintersHelper.EpsonInterface, PrintLabelDialog.PrintLabelDialogListener {
    protected Toolbar toolbar;
    protected Items item;
    protected Menu menu;
    protected TextView name;
    protected TextView itemId;
    protected TextView barcode;
    protected TextView price;
    protected TextView size;
    FloatingActionMenu item_detail_menu;
    FloatingActionButton item_detail_save, item_detail_edit, item_detail_print, item_detail_delete;
    /**
     * Local database id of the shown item, read from the item_id preference; when it matches no
     * row, onCreateView starts a new item instead.
     */
    protected long item_id = 0;
    protected View rootView = null;
    protected LockScrener lockScrener;
    protected ItemDialog.ItemDialogInterface onEventListner;
    /**
     * True while the form accepts input. It starts true only for a new item, is set by editItem
     * and cleared by saveItem, and is read by initUI and by the compose checkbox listener.
     */
    protected boolean editable = false;

    protected MaterialSpinner unit;
    /**
     * Unit names for the unit spinner; spinner position p maps to unitsString[p - 1], and position
     * 0 means no unit.
     */
    protected String[] unitsString;
    protected MaterialSpinner taxrate;
    /**
     * Names of the taxes marked used, ordered by rate; spinner position p maps to taxesString[p -
     * 1], so position 0 means no tax chosen and saveItem rejects it.
     */
    protected String[] taxesString;
    protected CheckBox weigh;
    protected LoadingDialog pDialog;
    protected Base base;

    // Recipe section
    protected CheckBox composeCheckbox;
    protected RecyclerView recipeListView;

    // Recipe summary
    protected TextView recipeInfo;
    protected Button recipeEditBtn;
    protected Button generateEanButton;
    protected LinearLayout recipeSummary;
    protected LinearLayout recipeSection;
    protected TextView recipeCost;
    protected TextView recipeEmpty;
    protected RecipeItemAdapter recipeAdapter;
    /**
     * Ingredient lines of the item's recipe, passed to the adapter and the builder dialog,
     * refilled from the server or the builder, and sent with the item when it is a custom compose.
     */
    protected ArrayList<RecipeEntry> recipeEntries = new ArrayList<>();


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears entries added by the activity or earlier fragments, so no options are shown on
        // this screen; the menu is kept in the menu field.
        menu.clear();
        this.menu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.item_detail_fragment, container, false);

        // Kept in the field because initDetail looks up every form view through it.
        this.rootView = rootView;

        pDialog = new LoadingDialog(getActivity());

        // Base supplies the API service, auth token, device id, online check and currency used by
        // the server calls below, and reports back to this fragment through its callbacks.
        base = new Base(getActivity(), "ItemsFragment");
        base.setOnExecuteListner(this);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The item to show is passed through default shared preferences rather than fragment
        // arguments; 0 is the default when nothing is stored.
        item_id = sp.getLong("item_id", 0l);

        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Looks up the item by local id; when no row matches, the else branch starts a new item
        // prefilled with the barcode stored under the barcode preference and opens it in edit
        // mode.
        item = new Select().from(Items.class).where("id = ?", item_id).executeSingle();

        if(item != null){
            toolbar.setTitle(item.getName());
        }else{
            item = new Items();
            item.setBarcode(sp.getString("barcode", ""));
            editable = true;
        }

        item_detail_print = (FloatingActionButton) rootView.findViewById(R.id.item_detail_print);
        item_detail_delete = (FloatingActionButton) rootView.findViewById(R.id.item_detail_delete);
        item_detail_edit = (FloatingActionButton) rootView.findViewById(R.id.item_detail_edit);
        item_detail_save = (FloatingActionButton) rootView.findViewById(R.id.item_detail_save);
        item_detail_menu = (FloatingActionMenu) rootView.findViewById(R.id.item_detail_menu);

        // The print button shows only on the SUNMI V2_PRO device or when a label or receipt
        // printer is configured.
        item_detail_print.setVisibility(View.GONE);
        if((Build.MANUFACTURER.equals("SUNMI") && Build.MODEL.equals("V2_PRO")) || MyApplication.getPrinterForLabel() != null || MyApplication.getInvoicePrinter() != null){
            item_detail_print.setVisibility(View.VISIBLE);
        }

        item_detail_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveItem();
            }
        });


        item_detail_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printLabel();
            }
        });

        item_detail_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemDelete();
            }
        });

        item_detail_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editItem();
            }
        });

        // Must run after item and editable are set, since initDetail fills the form from item and
        // ends with initUI.
        initDetail();

        // On phones the detail replaces the list, so the drawer toggle is swapped for an up arrow;
        // onDestroyView swaps them back.
        if (getResources().getBoolean(R.bool.is_phone)) {
            toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            ((MainBackofficeActivity)getActivity()).getResult().getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        return rootView;
    }

    private void saveItem() {
        // Saving is refused only when an employee is logged in, is not in group 1 and has none of
        // the item-edit, admin, warehouse or manager rights; with no logged employee the save goes
        // ahead.
        if(((MainBackofficeActivity)getActivity()).getLoggedEmployee() != null &&
                ((MainBackofficeActivity)getActivity()).getLoggedEmployee().getGroup() != 1 &&
                !((MainBackofficeActivity)getActivity()).getLoggedEmployee().isEditItemPermission() &&
                !((MainBackofficeActivity)getActivity()).getLoggedEmployee().isAdmin() &&
                !((MainBackofficeActivity)getActivity()).getLoggedEmployee().isBackoffice_warehouse() &&
                !((MainBackofficeActivity)getActivity()).getLoggedEmployee().isBackoffice_manager()){
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.OnlyBackofficeWorkerMayThisAction), Toast.LENGTH_LONG).show();
            return;
        }

        // Fields are checked in the order name, tax, price, size; the first failure marks its
        // field and stops the save, so only one error shows at a time.
        if(name.getText().length() == 0){
            name.setError(getActivity().getResources().getString(R.string.thisFieldIsRequired));
            return;
        }

        if(taxrate.getSelectedItemPosition() == 0){
            taxrate.setError(getActivity().getResources().getString(R.string.thisFieldIsRequired));
            return;
        }

        Double priceValue;
        Double sizeValue;
        // parseOptionalNumber signals bad input by throwing NumberFormatException, which is
        // reported on the field with the required-field message.
        try {
            priceValue = Utils.parseOptionalNumber(price.getText());
        } catch (NumberFormatException e) {
            price.setError(getActivity().getResources().getString(R.string.thisFieldIsRequired));
            return;
        }
        try {
            sizeValue = Utils.parseOptionalNumber(size.getText());
        } catch (NumberFormatException e) {
            size.setError(getActivity().getResources().getString(R.string.thisFieldIsRequired));
            return;
        }

        item.setActive(true);
        item.setName(name.getText().toString());
        item.setBarcode(barcode.getText().toString());
        item.setItemId(itemId.getText().toString());
        item.setPrice(priceValue);
        // Position 2 maps to taxesString[1], the second used tax by rate, and the Taxes row is
        // then fetched again by that name.
        item.setTax(new Select().from(Taxes.class).where("name =?", taxesString[taxrate.getSelectedItemPosition() - 1]).executeSingle());
        item.setSize(sizeValue);
        // Position 0 stores no unit; any other position stores the matching name, so position 5
        // stores ks.
        item.setUnit(unit.getSelectedItemPosition() == 0 ? null : unitsString[unit.getSelectedItemPosition() - 1]);
        item.setWeigh(weigh.isChecked());
        item.setCustomCompose(composeCheckbox.isChecked());

        // The row is marked as needing sync before the local save, and only the success path of
        // sendItemToApi calls synced(), so an offline or failed save keeps the mark.
        item.setNeedSync();
        item.save();

        // The upload is asynchronous; the form returns to read-only at once, without waiting for
        // the server.
        if (base.isOnline()) sendItemToApi();

        toolbar.setTitle(item.getName());
        editable = false;
        initUI();
    }

    private void printLabel() {

        // Opens the amount and type dialog only when a label or receipt printer is configured;
        // otherwise the tap has no effect.
        if (MyApplication.getPrinterForLabel() != null || MyApplication.getInvoicePrinter() != null) {
            PrintLabelDialog dialog = new PrintLabelDialog(getActivity(), this);
            dialog.show();
        }
    }

    @Override
    public void onPrintLabelConfirmed(int amount, String type, String method) {
        // The receipt method prints on the receipt printer. Any other method uses the label
        // printer, with an image rendered by the server for the chosen type and the item's cloud
        // id; when the method is not receipt and no label printer is set, nothing is printed.
        if (method.equals("receipt")) {
            printItemLabelOnReceipt(item, amount);
        } else if (MyApplication.getPrinterForLabel() != null) {
            Toast.makeText(getActivity(), "Tiskne se štítek typu "+type+" v počtu "+amount+" ks", Toast.LENGTH_SHORT).show();

            Call<ResponseBody> call = base.getInterfaceService().loadLabel(base.getAuthToken(), base.getUniqueDeviceId(), type, item.getCloud_id());

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // The response body is decoded as an image stream, and a null bitmap means
                        // the bytes could not be decoded as an image.
                        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());

                        if (bitmap == null) {
                            Toast.makeText(getActivity(), "Failed to decode label image", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The same bitmap is printed amount times, with a progress toast after
                        // every tenth label and after the last. For amount 25, toasts show 15, 5
                        // and 0 remaining.
                        for (int i = 0; i < amount; i++) {
                            Log.e("zebra", "print label " + i);
                            MyApplication.getPrinterForLabel().printZebraLabel(bitmap);
                            if ((i+1) % 10 == 0 || (amount - (i+1)) == 0) {
                                Toast.makeText(getActivity(), "Zbývá vytisknout " + (amount - (i+1)) + " štítků", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // A non-success status or empty body is reported with the same offline
                        // message as a network failure.
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.CashdeskIsOffline), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.CashdeskIsOffline), Toast.LENGTH_LONG).show();
                    call.cancel();
                }
            });
        }
    }

    /**
     * Hands the whole job to the receipt printer, passing base along; the toast confirms the
     * request, not that printing finished.
     */
    private void printItemLabelOnReceipt(Items item, int amount) {
        PrintersHelper invoicePrinter = MyApplication.getInvoicePrinter();
        if (invoicePrinter == null) {
            Toast.makeText(getActivity(), "No receipt printer available", Toast.LENGTH_SHORT).show();
            return;
        }

        invoicePrinter.printItemLabel(item, amount, base);
        Toast.makeText(getActivity(), getResources().getString(R.string.PrintingLabel) + " x" + amount, Toast.LENGTH_SHORT).show();
    }

    private void itemDelete() {

        // Same permission rule as saveItem: refused only for a logged employee outside group 1
        // without any of the listed rights.
        if(((MainBackofficeActivity)getActivity()).getLoggedEmployee() != null &&
                ((MainBackofficeActivity)getActivity()).getLoggedEmployee().getGroup() != 1 &&
                !((MainBackofficeActivity)getActivity()).getLoggedEmployee().isEditItemPermission() &&
                !((MainBackofficeActivity)getActivity()).getLoggedEmployee().isAdmin() &&
                !((MainBackofficeActivity)getActivity()).getLoggedEmployee().isBackoffice_warehouse() &&
                !((MainBackofficeActivity)getActivity()).getLoggedEmployee().isBackoffice_manager()){
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.OnlyBackofficeWorkerMayThisAction), Toast.LENGTH_LONG).show();
            return;
        }

        // Deletion starts only from the Yes button; the neutral Back button just closes the
        // dialog.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.neutralText(getResources().getString(R.string.Back));
        builder.positiveText(getResources().getString(R.string.Yes));
        builder.content(getResources().getString(R.string.ConfirmAction));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {

                // The server copy is deleted first, and the local row only after the server
                // answers with err 0, so a refused or failed call leaves the local item in place.
                Call<JsonObject> call = base.getInterfaceService().deleteItem(base.getAuthToken(), base.getUniqueDeviceId(), item.getCloud_id());

                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {

                        JsonObject jobj = response.body();

                        if(jobj != null && jobj.get("err").getAsInt() == 0){
                            try{
                                item.delete();

                                // After deletion a fresh fragment takes this one's place and,
                                // finding id 0, opens as a blank new item: in the main container
                                // with a named back-stack entry on phones, or in the second pane
                                // on tablets.
                                if (getResources().getBoolean(R.bool.is_phone)) {
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putLong("item_id", 0l);
                                    // commit writes the preference synchronously, so the new
                                    // fragment reads 0 when it is created.
                                    editor.commit();

                                    ItemDetailFragment menuItemFragment = new ItemDetailFragment();
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.replace(R.id.frame_container, menuItemFragment);
                                    ft.addToBackStack("ItemFragment");
                                    ft.commit();
                                }else{
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putLong("item_id", 0l);
                                    editor.commit();

                                    ItemDetailFragment menuItemFragment = new ItemDetailFragment();
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    ft.replace(R.id.second_pane, menuItemFragment);
                                    ft.addToBackStack(null);
                                    ft.commit();
                                }


                            }catch(Exception ex){
                                // Any failure during local cleanup or the fragment swap goes to
                                // Sentry and shows a generic error, guarded in case the fragment
                                // is no longer attached.
                                Sentry.captureException(ex);
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
                                }
                            }

                        }else{
                            // Shows the server's msg when present, otherwise a generic Error.
                            String msg = jobj != null && jobj.has("msg") ? jobj.get("msg").getAsString() : "Error";
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Sentry.captureException(t);
                        Toast.makeText(getActivity(), getResources().getString(R.string.CashdeskIsOffline), Toast.LENGTH_LONG).show();
                        call.cancel();
                    }
                });
            }
        });

        builder.build().show();
    }

    private void editItem() {

        // A custom-compose item whose active flag is explicitly false cannot be edited; a null
        // active flag counts as active.
        if (item.isCustomCompose() && item.getActive() != null && !item.getActive()) {
            Toast.makeText(getActivity(), getString(R.string.compose_locked), Toast.LENGTH_LONG).show();
            return;
        }

        // Closes the floating action menu before switching to edit mode, where initUI replaces it
        // with the save button.
        item_detail_menu.close(false);
        editable = true;
        initUI();
    }

    /**
     * Applies the editable flag to every input. It is called from initDetail, editItem and
     * saveItem, so any field added to the form needs its own line here to follow the mode.
     */
    protected void initUI() {
        // Text fields are made read-only by turning off focus and clicks; the spinners and weigh
        // checkbox are disabled instead.
        name.setFocusable(editable);
        name.setFocusableInTouchMode(editable);
        name.setClickable(editable);

        itemId.setFocusable(editable);
        itemId.setFocusableInTouchMode(editable);
        itemId.setClickable(editable);

        barcode.setFocusable(editable);
        barcode.setFocusableInTouchMode(editable);
        barcode.setClickable(editable);

        price.setFocusable(editable);
        price.setFocusableInTouchMode(editable);
        price.setClickable(editable);

        size.setFocusable(editable);
        size.setFocusableInTouchMode(editable);
        size.setClickable(editable);

        weigh.setEnabled(editable);
        unit.setEnabled(editable);
        taxrate.setEnabled(editable);

        if (composeCheckbox != null) {
            // Recipe editing follows the same rule as editItem: an item whose active flag is false
            // keeps its compose checkbox and recipe list locked even in edit mode.
            boolean canUncheckCompose = item.getActive() == null || item.getActive();
            composeCheckbox.setEnabled(editable && canUncheckCompose);
            if (recipeAdapter != null) {
                recipeAdapter.setEditable(editable && canUncheckCompose);
            }
        }

        // The EAN generator is only offered while editing, and the recipe edit button is dimmed to
        // half opacity outside edit mode.
        if (generateEanButton != null) {
            generateEanButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        }
        if (recipeEditBtn != null) {
            recipeEditBtn.setEnabled(editable);
            recipeEditBtn.setAlpha(editable ? 1.0f : 0.5f);
        }

        // Edit mode shows only the save button; view mode shows the action menu and hides save.
        if(editable){
            item_detail_menu.setVisibility(View.GONE);
            item_detail_save.setVisibility(View.VISIBLE);
        }else{
            item_detail_menu.setVisibility(View.VISIBLE);
            item_detail_save.setVisibility(View.GONE);
        }
    }


    /**
     * Returns true for every options item, so each selection is reported as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Repeats the phone toolbar setup once the activity exists; onDestroyView reverses it.
        if (getResources().getBoolean(R.bool.is_phone)) {
            toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            ((MainBackofficeActivity)getActivity()).getResult().getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Fills the spinners and fields from item, wires the EAN, recipe and price listeners, starts a
     * recipe load when one may exist, and ends with initUI. Needs rootView, base and item to be
     * set first.
     */
    public void initDetail() {

        // idx counts from 1 to match spinner positions, and selected ends as the position of the
        // last used tax flagged default, or 0 if none. Taxes A at 10 and B at 21 with B default
        // give taxesString {A, B} and selected 2.
        int idx = 1;
        int selected = 0;

        List<Taxes> taxesList = new Select().from(Taxes.class).where("used =?",true).orderBy("tax ASC").execute();
        taxesString = new String[taxesList.size()];

        for (Taxes tax :
                taxesList) {
            taxesString[idx - 1] = tax.getName();
            if (tax.isDefault_tax()) {
                selected = idx;
            }
            idx++;
        }

        // Fixed unit list; its order fixes the positions stored by saveItem and restored below.
        unitsString = new String[5];
        unitsString[0] = "kg";
        unitsString[1] = "l";
        unitsString[2] = "ml";
        unitsString[3] = "g";
        unitsString[4] = "ks";

        name = (EditText)rootView.findViewById(R.id.item_dialog___name);
        itemId = (TextView)rootView.findViewById(R.id.item_dialog___item_id);
        barcode = (TextView)rootView.findViewById(R.id.item_dialog___barcode);
        price = (TextView)rootView.findViewById(R.id.item_dialog___price);
        taxrate = (MaterialSpinner)rootView.findViewById(R.id.item_dialog___taxrate);
        size = (TextView)rootView.findViewById(R.id.item_dialog___size);
        unit = (MaterialSpinner)rootView.findViewById(R.id.item_dialog___unit);
        weigh = (CheckBox)rootView.findViewById(R.id.item_dialog___weigh);

        generateEanButton = (Button) rootView.findViewById(R.id.item_dialog___generate_ean);
        // Writes a generated internal EAN into the barcode field.
        generateEanButton.setOnClickListener(v -> barcode.setText(Utils.generateInternalEAN()));

        // A null name marks an item that has not been saved yet; an existing item instead starts
        // at position 0 and is matched below.
        if (item.getName() == null) {
            toolbar.setTitle(R.string.CreateNewItem);

            if (selected > 0)
                taxrate.setSelection(selected);  // default taxrate
            unit.setSelection(5);  // default unit is "ks" (index 5 = 1 based)
        } else {
            taxrate.setSelection(0);
            unit.setSelection(0);

            if (item.getTax() != null) {
                idx = 1;
                // There is no break, so when two names match, the later position is kept; without
                // any match the spinner stays at position 0.
                for (String tax
                        : taxesString
                ) {
                    if (tax.equals(item.getTax().getName())) {
                        taxrate.setSelection(idx);
                    }

                    idx++;
                }
            } else {
                // An item without a tax shows the tax-not-set error, and saveItem will refuse it
                // until a tax is chosen.
                taxrate.setSelection(0);
                taxrate.setError(getString(R.string.tax_not_set));
            }


            idx = 1;
            for (String u :
                    unitsString
            ) {
                if (u.equals(item.getUnit())) {
                    unit.setSelection(idx);
                }

                idx++;
            }
        }

        name.setText(item.getName());
        itemId.setText(item.getItemId());
        barcode.setText(item.getBarcode());
        price.setText(item.getPrice() != null ? String.valueOf(item.getPrice()) : "");
        // Size defaults to 1 for a new item and is left blank for an existing item without a size.
        size.setText(item.getSize() != null ? String.valueOf(item.getSize()) : item.getName() == null ? "1" : "");
        weigh.setChecked(item.isWeigh());

        // The spinner adapters are built from the same arrays whose positions the selections above
        // and saveItem use.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, taxesString);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taxrate.setAdapter(adapter);

        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, unitsString);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unit.setAdapter(adapter);

        composeCheckbox = (CheckBox) rootView.findViewById(R.id.item_dialog___compose);

        // The compose checkbox is hidden when the custom_compose module is off, unless the item
        // already is a custom compose.
        if (!base.isModuleEnabled("custom_compose") && !item.isCustomCompose()) {
            composeCheckbox.setVisibility(View.GONE);
        }
        recipeSection = (LinearLayout) rootView.findViewById(R.id.item_detail___recipe_section);
        recipeListView = (RecyclerView) rootView.findViewById(R.id.item_detail___recipe_list);
        recipeCost = (TextView) rootView.findViewById(R.id.item_detail___recipe_cost);
        recipeEmpty = (TextView) rootView.findViewById(R.id.item_detail___recipe_empty);

        // The adapter starts read-only and initUI switches it with the editable flag; changes made
        // in the list refresh both the cost line and the summary.
        recipeAdapter = new RecipeItemAdapter(recipeEntries, false);
        recipeListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recipeListView.setAdapter(recipeAdapter);
        recipeAdapter.setOnRecipeChangedListener(() -> {
            updateDetailRecipeCost();
            updateDetailRecipeSummary();
        });

        recipeSummary = (LinearLayout) rootView.findViewById(R.id.item_dialog___recipe_summary);
        recipeInfo = (TextView) rootView.findViewById(R.id.item_dialog___recipe_info);
        recipeEditBtn = (Button) rootView.findViewById(R.id.item_dialog___recipe_edit_btn);
        recipeEditBtn.setOnClickListener(v -> openDetailRecipeBuilder());

        // Editing the price changes the margin, so the summary is rebuilt while a recipe exists.
        price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (!recipeEntries.isEmpty()) {
                    updateDetailRecipeSummary();
                }
            }
        });

        // A known custom compose loads its recipe directly, while a synced item that is not marked
        // asks the server whether it has a recipe, which can turn it into one.
        if (item.isCustomCompose()) {
            composeCheckbox.setChecked(true);
            recipeSection.setVisibility(View.VISIBLE);
            recipeSummary.setVisibility(View.VISIBLE);
            recipeInfo.setText(getString(R.string.item_dialog___compose));
            loadRecipeFromApi();
        } else if (item.getCloud_id() > 0 && base.isOnline()) {
            tryLoadRecipeFromApi();
        }

        // Registered after the setChecked above, so restoring the saved state does not open the
        // builder. Checking the box in edit mode opens the builder; unchecking, in any mode, drops
        // the recipe and hides both recipe views.
        composeCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && editable) {
                openDetailRecipeBuilder();
            } else if (!isChecked) {
                recipeEntries.clear();
                recipeAdapter.notifyDataSetChanged();
                recipeSection.setVisibility(View.GONE);
                recipeSummary.setVisibility(View.GONE);
            }
        });

        initUI();
    }

    /**
     * Used for synced items not marked as custom compose. A reply with err 0 and a non-empty data
     * array marks the item as custom compose, saves it locally and loads the recipe; any other
     * outcome, including a failed call, leaves the screen unchanged.
     */
    private void tryLoadRecipeFromApi() {
        Call<JsonObject> call = base.getInterfaceService().getItemRecipe(base.getAuthToken(), base.getUniqueDeviceId(), item.getCloud_id());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jobj = response.body();
                if (jobj == null || jobj.get("err").getAsInt() != 0) return;

                JsonArray data = jobj.getAsJsonArray("data");
                if (data == null || data.size() == 0) return;

                item.setCustomCompose(true);
                item.save();

                // The checked-change listener is already registered at this point and opens the
                // builder only in edit mode.
                composeCheckbox.setChecked(true);
                recipeSection.setVisibility(View.VISIBLE);
                recipeSummary.setVisibility(View.VISIBLE);
                recipeInfo.setText(getString(R.string.item_dialog___compose));
                loadRecipeFromApi();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    private void loadRecipeFromApi() {
        // Without a cloud id or a connection there is nothing to fetch, so the empty-recipe hint
        // is shown.
        if (item.getCloud_id() == 0 || !base.isOnline()) {
            Log.e("RecipeLoad", "SKIPPED: cloud_id=0 or offline");
            recipeEmpty.setVisibility(View.VISIBLE);
            return;
        }

        Call<JsonObject> call = base.getInterfaceService().getItemRecipe(base.getAuthToken(), base.getUniqueDeviceId(), item.getCloud_id());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jobj = response.body();
                if (jobj != null && jobj.get("err").getAsInt() == 0) {
                    try {
                        JsonArray data = jobj.getAsJsonArray("data");
                        Log.d("RecipeLoad", "Got " + data.size() + " recipe items from API");
                        // The list is cleared only after a reply with err 0, so an error reply or
                        // failed call keeps whatever entries were there.
                        recipeEntries.clear();
                        for (int i = 0; i < data.size(); i++) {
                            JsonObject obj = data.get(i).getAsJsonObject();
                            // element_id and quantity are read as strings and parsed, so a
                            // non-numeric value throws into the catch below, which shows the empty
                            // hint.
                            long elementCloudId = Long.parseLong(obj.get("element_id").getAsString());
                            double qty = Double.parseDouble(obj.get("quantity").getAsString());

                            // Each ingredient is matched to a local element by its cloud id.
                            Element element = new Select().from(Element.class)
                                    .where("cloud_id = ?", elementCloudId)
                                    .executeSingle();
                            Log.d("RecipeLoad", "element_id=" + elementCloudId + " found=" + (element != null));

                            if (element != null) {
                                recipeEntries.add(new RecipeEntry(element, qty));
                            } else {
                                // Element not in local DB — build a temporary one from the API data
                                Element temp = new Element();
                                temp.setCloudId(elementCloudId);
                                // The name falls back to the id, as in ID: 42, when the reply has
                                // no name.
                                temp.setName(obj.has("name") && !obj.get("name").isJsonNull() ? obj.get("name").getAsString() : "ID: " + elementCloudId);
                                // A missing cost becomes 0.0; a cost that cannot be read as a
                                // number is skipped, so setCost is not called.
                                try { temp.setCost(obj.has("cost") && !obj.get("cost").isJsonNull() ? obj.get("cost").getAsDouble() : 0.0); } catch (Exception e) {}
                                recipeEntries.add(new RecipeEntry(temp, qty));
                            }
                        }
                        // Adapter, cost line and summary are refreshed together so all three
                        // reflect the new list.
                        recipeAdapter.notifyDataSetChanged();
                        updateDetailRecipeCost();
                        updateDetailRecipeSummary();

                        recipeEmpty.setVisibility(recipeEntries.isEmpty() ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        Log.e("RecipeLoad", "Parse error: " + e.getMessage(), e);
                        Sentry.captureException(e);
                        recipeEmpty.setVisibility(View.VISIBLE);
                    }
                } else {
                    recipeEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("RecipeLoad", "API FAILED: " + t.getMessage());
                Sentry.captureException(t);
                recipeEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Opens the builder on the current entries; on confirm the list is replaced with the entries
     * it returns.
     */
    private void openDetailRecipeBuilder() {
        String currencySymbol = base.getBasedCurrency() != null ? base.getBasedCurrency().getCurrency_symbol() : "";

        RecipeBuilderDialog dialog = new RecipeBuilderDialog(getActivity(), recipeEntries, currencySymbol);
        dialog.setListener(new RecipeBuilderDialog.RecipeBuilderListener() {
            @Override
            public void onRecipeConfirmed(ArrayList<RecipeEntry> entries, double sellingPrice) {
                recipeEntries.clear();
                recipeEntries.addAll(entries);
                recipeAdapter.notifyDataSetChanged();

                if (!recipeEntries.isEmpty()) {
                    recipeSection.setVisibility(View.VISIBLE);
                    recipeEmpty.setVisibility(View.GONE);
                    // The builder's selling price is copied only into an empty price field, so a
                    // typed price is never overwritten.
                    if (sellingPrice > 0 && (price.getText() == null || price.getText().length() == 0)) {
                        price.setText(String.valueOf(sellingPrice));
                    }
                } else {
                    // An empty recipe unchecks the box, whose listener then clears and hides the
                    // recipe views.
                    composeCheckbox.setChecked(false);
                }
                updateDetailRecipeCost();
                updateDetailRecipeSummary();
            }

            @Override
            public void onScanRequested() {}
        });
        dialog.show();
    }

    /**
     * Each ingredient costs the price of the local item linked to its element times its quantity,
     * and entries without a linked item or positive price add nothing. Prices 10 and 4 at
     * quantities 0.5 and 3 give 17; a zero total blanks the cost line.
     */
    private void updateDetailRecipeCost() {
        String currencySymbol = base.getBasedCurrency() != null ? base.getBasedCurrency().getCurrency_symbol() : "";

        double totalCost = 0;
        for (RecipeEntry entry : recipeEntries) {
            Items elementItem = new Select().from(Items.class).where("element = ?", entry.getElement().getId()).executeSingle();
            if (elementItem != null && elementItem.getPrice() != null && elementItem.getPrice() > 0) {
                totalCost += elementItem.getPrice() * entry.getQuantity();
            }
        }

        if (totalCost > 0) {
            recipeCost.setText(getString(R.string.recipe_cost_total, Utils.normalizeMoney(totalCost) + " " + currencySymbol));
        } else {
            recipeCost.setText("");
        }

        recipeEmpty.setVisibility(recipeEntries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the one-line summary: entry count with pol., then the cost when positive, then the
     * margin when both price and cost are positive. Price 50 and cost 17 give margin 33 and 66 %,
     * since 33 / 50 × 100 = 66.
     */
    private void updateDetailRecipeSummary() {
        if (recipeEntries.isEmpty()) {
            recipeSummary.setVisibility(View.GONE);
            return;
        }

        recipeSummary.setVisibility(View.VISIBLE);
        String currencySymbol = base.getBasedCurrency() != null ? base.getBasedCurrency().getCurrency_symbol() : "";

        double totalCost = 0;
        for (RecipeEntry entry : recipeEntries) {
            Items elementItem = new Select().from(Items.class).where("element = ?", entry.getElement().getId()).executeSingle();
            if (elementItem != null && elementItem.getPrice() != null && elementItem.getPrice() > 0) {
                totalCost += elementItem.getPrice() * entry.getQuantity();
            }
        }

        double sellingPrice = 0;
        try {
            // An empty or non-numeric price counts as 0, which drops the margin part.
            sellingPrice = Double.parseDouble(price.getText().toString());
        } catch (Exception e) {}

        String info = recipeEntries.size() + " pol.";
        if (totalCost > 0) {
            info += " • " + Utils.normalizeMoney(totalCost) + " " + currencySymbol;
        }
        if (sellingPrice > 0 && totalCost > 0) {
            double margin = sellingPrice - totalCost;
            double marginPercent = (margin / sellingPrice) * 100;
            info += " • marže " + Utils.normalizeMoney(margin) + " " + currencySymbol + " (" + String.format("%.0f", marginPercent) + "%)";
        }
        recipeInfo.setText(info);
    }

    /**
     * Uploads the form state of item and the current recipe entries, then applies the server's
     * reply to the local row.
     */
    private void sendItemToApi() {
        WelrarioAPI api = base.getInterfaceService();

        JsonObject body = new JsonObject();
        body.addProperty("name", item.getName());
        body.addProperty("ean_code", item.getBarcode());
        // price is sent as a string, empty when unset; tax_id is the tax's cloud id, or 0 when no
        // tax is set.
        body.addProperty("price", item.getPrice() == null ? "" : item.getPrice().toString());
        body.addProperty("size", item.getSize());
        body.addProperty("item_id", item.getItemId());
        body.addProperty("tax_id", item.getTax() != null ? item.getTax().getCloudId() : 0l);
        body.addProperty("unit_name", item.getUnit());
        body.addProperty("weigh", item.isWeigh());

        // Recipe lines, with each element's cloud id and quantity, and the compose and activated
        // flags are sent only for a custom compose.
        if (item.isCustomCompose()) {
            body.addProperty("is_custom_compose", 1);
            body.addProperty("activated", 1);

            JsonArray recipe = new JsonArray();
            for (RecipeEntry entry : recipeEntries) {
                JsonObject recipeItem = new JsonObject();
                recipeItem.addProperty("element_id", entry.getElement().getCloudId());
                recipeItem.addProperty("quantity", entry.getQuantity());
                recipe.add(recipeItem);
            }
            body.add("recipe", recipe);
        }

        // cloud_id 0 means the server has no copy yet, so the item is created; otherwise the
        // server item with that id is updated.
        Call<JsonObject> call = (item.getCloud_id() == 0) ?
                api.createItem(base.getAuthToken(), base.getUniqueDeviceId(), body) :
                api.updateItem(base.getAuthToken(), base.getUniqueDeviceId(), body, item.getCloud_id());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jobj = response.body();
                if (jobj != null && jobj.get("err").getAsInt() == 0) {
                    // The id in the reply, when present, becomes the cloud id, so later saves
                    // update instead of create.
                    if (jobj.has("id")) {
                        item.setCloud_id(jobj.get("id").getAsLong());
                    }
                    // The pending-sync mark and the lock are cleared only after a reply with err
                    // 0.
                    item.synced();
                    item.setLocked(false);
                    item.save();

                    // Update local DB with data from response
                    if (jobj.has("data")) {
                        // The server's version of the item, when returned, is written into the
                        // local database through base.
                        base.saveItemByJson(jobj.get("data").getAsJsonObject());
                    }
                } else {
                    String msg = jobj != null && jobj.has("msg") ? jobj.get("msg").getAsString() : "Error";
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure is only reported to Sentry; the item keeps the need-sync mark
                // set by saveItem.
                Sentry.captureException(t);
            }
        });
    }

    @Override
    public void SendMessage(String msg) {
        // Messages from base appear as short toasts.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // On phones, hides the up arrow, restores the drawer indicator and resets the toolbar
        // background to the primary color.
        if (getResources().getBoolean(R.bool.is_phone)) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((MainBackofficeActivity)getActivity()).getResult().getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);

            toolbar.setBackground(getResources().getDrawable(R.color.primary));
        }

    }

    @Override
    public void FinishOrder(Object model) {

    }

    @Override
    public void ReorderItem() {

    }

    @Override
    public void UpdateCustomer(Customers customers) {

    }

    @Override
    public void FinishTransaction(Object model) {

    }

    @Override
    public void UpdateOrder(Orders order) {

    }

    @Override
    public void FinishEET(Orders order) {

    }

    @Override
    public void CancalInvoice(boolean status) {

    }

    @Override
    public void TransactionNotSend(Object model, String msg) {

    }

    @Override
    public void EpsonSnack(String msg) {
        // Printer notices appear as short toasts, like printerMessage below.
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void EpsonCloseSnack() {

    }

    @Override
    public void printerConnected(String msg, Printers printer) {

    }

    @Override
    public void printerDisconnected(String msg, Printers printer) {

    }

    @Override
    public void printerMessage(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OrderPrinted(Orders order, int status, String message) {

    }
}
