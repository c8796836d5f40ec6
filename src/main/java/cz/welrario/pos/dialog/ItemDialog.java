/*
 * Shows a form for creating or editing one stored item, fills it from the item, and validates it
 * on Save. It then writes the item to the local database and, when online and either auto-send is
 * on or the item is custom composed, also sends it to the remote API before closing. The
 * constructor loads tax names and unit labels first, then init builds the view, so the spinner
 * arrays must exist before init runs. A composed item's recipe is gathered through
 * RecipeBuilderDialog into recipeEntries, which feeds both the cost and margin summary and the
 * request body. Barcode scans for the recipe go out through ScanListener and come back through
 * handleScannedBarcode.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.RecipeEntry;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.utils.Utils;

import fr.ganfra.materialspinner.MaterialSpinner;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ItemDialog extends CustomDialog {



    protected TextView name;

    protected TextView itemId;

    protected TextView barcode;


    protected TextView price;

    protected MaterialSpinner taxrate;



    /**
     * Spinner position of the default tax, counted from 1 because position 0 of each spinner is
     * its empty hint; stays 0 when no used tax is marked default.
     */
    protected int defaultTaxIndex = 0;

    protected TextView size;


    protected MaterialSpinner unit;


    protected CheckBox weigh;

    protected CheckBox compose;

    protected LinearLayout recipeSummary;
    protected TextView recipeInfo;
    protected TextView recipeEditBtn;
    /**
     * Recipe of a composed item; filled only when the builder confirms, never from the stored
     * item, so an existing composed item starts with an empty list.
     */
    protected ArrayList<RecipeEntry> recipeEntries = new ArrayList<>();
    protected Button generateEanButton;

    protected Items item;

    protected LoadingDialog pDialog;

    protected Base base;

    protected ItemDialogListener listener;

    protected String[] taxesString;

    protected String[] unitsString;

    /**
     * Builder currently open, kept so scans can be forwarded to it; cleared when its recipe is
     * confirmed.
     */
    protected RecipeBuilderDialog activeRecipeBuilder;

    public interface ItemDialogInterface {

    }

    public interface ItemDialogListener {
        public void onItemSaved(Items item);
    }
    public interface ScanListener {
        public void onScanForRecipe();
    }

    protected ScanListener scanListener;

    public ItemDialog(Context context, Items item, Base base) {
        super(context);
        this.item = item;
        this.base = base;
        pDialog = new LoadingDialog(context);


        // Only taxes marked used are offered, sorted by rate; their order fixes the spinner
        // positions that saveItem maps back through taxesString.
        List<Taxes> list = new Select().from(Taxes.class).where("used =?", true).orderBy("tax ASC").execute();
        taxesString = new String[list.size()];
        int i = 0;
        for (Taxes tax : list) {
            taxesString[i] = tax.getName();
            if(tax.isDefault_tax()){
                // Offset by one for the spinner hint; with several default taxes the last one
                // wins.
                defaultTaxIndex = i+1;
            }
            i++;
        }


        // The order matters: stored items keep the label text as their unit, and the spinner
        // position minus one indexes this array.
        unitsString = new String[]{
                context.getResources().getString(R.string.Kilogram),
                context.getResources().getString(R.string.Litr),
                context.getResources().getString(R.string.Mililitr),
                context.getResources().getString(R.string.Gram),
                context.getResources().getString(R.string.Kus),
        };

        // Runs after both arrays are filled, since init hands them to the spinner adapters.
        this.init();
    }

    public void setListener(ItemDialogListener listener) {
        this.listener = listener;
    }

    public void setScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    /**
     * Shows the built dialog, blocks closing by an outside touch and routes the Back key through
     * the same discard confirmation as the Back button.
     */
    public MaterialDialog show() {
        dialog = materialDialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Acting only on key release and returning true consumes the Back press, so the
                // form closes only if the user confirms discarding.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    new MaterialDialog.Builder(context)
                            .title(R.string.Back)
                            .content(R.string.recipe_discard_confirm)
                            .positiveText(R.string.Yes)
                            .negativeText(R.string.No)
                            .onPositive((d, w) -> dialog.dismiss())
                            .show();
                    return true;
                }
                return false;
            }
        });

        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white));

        return dialog;
    }

    protected void init() {

        // autoDismiss(false) keeps the form open after Save, so a failed validation or a failed
        // upload leaves the entered data in place; saveItem and the confirmation dismiss it
        // themselves.
        materialDialog.customView(R.layout.dialog_add_item, true)
                .negativeText(context.getResources().getString(R.string.Back))
                .positiveText(context.getResources().getString(R.string.Save))
                .positiveColorRes(R.color.primary)
                .autoDismiss(false)
                .cancelable(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        new MaterialDialog.Builder(context)
                                .title(R.string.Back)
                                .content(R.string.recipe_discard_confirm)
                                .positiveText(R.string.Yes)
                                .negativeText(R.string.No)
                                .onPositive((d, w) -> dialog.dismiss())
                                .show();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        saveItem(dialog);
                    }
                });

        MaterialDialog dialog = materialDialog.build();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View view = dialog.getCustomView();

        name = (EditText) view.findViewById(R.id.item_dialog___name);

        itemId = (TextView) view.findViewById(R.id.item_dialog___item_id);

        barcode = (TextView) view.findViewById(R.id.item_dialog___barcode);
        generateEanButton = (Button) view.findViewById(R.id.item_dialog___generate_ean);
        // Fills the barcode with an internally generated EAN, replacing whatever was typed.
        generateEanButton.setOnClickListener(v -> barcode.setText(Utils.generateInternalEAN()));

        price = (TextView) view.findViewById(R.id.item_dialog___price);

        taxrate = (MaterialSpinner) view.findViewById(R.id.item_dialog___taxrate);

        size = (TextView) view.findViewById(R.id.item_dialog___size);

        unit = (MaterialSpinner) view.findViewById(R.id.item_dialog___unit);

        weigh = (CheckBox) view.findViewById(R.id.item_dialog___weigh);

        // A null name marks a new item.
        if (item.getName() == null) {
            materialDialog.title(R.string.CreateNewItem);
            // New items preselect the default tax only when one exists; otherwise the tax stays on
            // the hint and must be chosen before saving.
            if (defaultTaxIndex > 0) {
                taxrate.setSelection(defaultTaxIndex);
            }
            // Position 5 is the last label in unitsString, since position 0 is the hint.
            unit.setSelection(5);
        } else {
            materialDialog.title(item.getName());
            // Both spinners reset to the hint first, so a stored tax or unit that matches no label
            // leaves the spinner empty; the loops then select the matching label, counting from 1.
            taxrate.setSelection(0);
            unit.setSelection(0);
            int i = 1;
            for (String taxItem : taxesString) {
                if (taxItem.equals(item.getTax().getName())) {
                    taxrate.setSelection(i);
                }
                i++;
            }

            i = 1;
            for(String unitItem : unitsString){
                if(unitItem.equals(item.getUnit())){
                    unit.setSelection(i);
                }
                i++;
            }
        }
        name.setText(item.getName());
        itemId.setText(item.getItemId());
        barcode.setText(item.getBarcode());
        price.setText(item.getPrice() != null ? String.valueOf(item.getPrice()) : "");
        // Size defaults to 1 for a new item but stays blank for an existing item without a size.
        size.setText(item.getSize() != null ? String.valueOf(item.getSize()) : item.getName() == null ? "1" : "");
        weigh.setChecked(item.isWeigh());


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, taxesString);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taxrate.setAdapter(adapter);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, unitsString);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unit.setAdapter(adapter2);

        // Keeps the margin in the recipe summary current while the price is typed; without a
        // recipe there is no summary to refresh.
        price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!recipeEntries.isEmpty()) {
                    updateRecipeSummary();
                }
            }
        });

        compose = (CheckBox) view.findViewById(R.id.item_dialog___compose);
        recipeSummary = (LinearLayout) view.findViewById(R.id.item_dialog___recipe_summary);
        recipeInfo = (TextView) view.findViewById(R.id.item_dialog___recipe_info);
        recipeEditBtn = (TextView) view.findViewById(R.id.item_dialog___recipe_edit_btn);

        // The compose option is hidden only when the module check fails; without a base it stays
        // visible.
        if (base != null && !base.isModuleEnabled("custom_compose")) {
            compose.setVisibility(View.GONE);
        }

        recipeEditBtn.setOnClickListener(v -> openRecipeBuilder());

        // The box is ticked here before its listener is attached below, so opening an existing
        // composed item does not pop up the recipe builder; the summary shows a fixed label until
        // a recipe is built.
        if (item.isCustomCompose()) {
            compose.setChecked(true);
            recipeSummary.setVisibility(View.VISIBLE);
            recipeInfo.setText(context.getString(R.string.item_dialog___compose));
        }

        // Ticking opens the builder and unticking drops the recipe; updateRecipeSummary also
        // unticks the box when the list is empty, which lands in the else branch.
        compose.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                openRecipeBuilder();
            } else {
                recipeEntries.clear();
                recipeSummary.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens a recipe builder over the current entries with the base currency symbol, or an empty
     * symbol without one, and wires its results back into this form.
     */
    private void openRecipeBuilder() {
        String sym = base != null && base.getBasedCurrency() != null
                ? base.getBasedCurrency().getCurrency_symbol() : "";
        activeRecipeBuilder = new RecipeBuilderDialog(context, recipeEntries, sym);
        activeRecipeBuilder.setListener(new RecipeBuilderDialog.RecipeBuilderListener() {
            @Override
            public void onRecipeConfirmed(ArrayList<RecipeEntry> newEntries, double totalPrice) {
                recipeEntries.clear();
                recipeEntries.addAll(newEntries);
                // The builder's total only prefills an empty price; a price the user already typed
                // is kept. Example: an empty price and a total of 45.5 give "45.5".
                if (totalPrice > 0 && (price.getText() == null || price.getText().length() == 0)) {
                    price.setText(String.valueOf(totalPrice));
                }
                updateRecipeSummary();
                activeRecipeBuilder = null;
            }

            // Scanning is left to the host through ScanListener, and with none set the request is
            // ignored; the host returns the code via handleScannedBarcode.
            @Override
            public void onScanRequested() {
                if (scanListener != null) {
                    scanListener.onScanForRecipe();
                }
            }
        });
        activeRecipeBuilder.show();
    }

    /**
     * Forwards a scanned code to the open recipe builder; when none is active the code is dropped.
     */
    public void handleScannedBarcode(String barcode) {
        if (activeRecipeBuilder != null) {
            activeRecipeBuilder.handleScannedBarcode(barcode);
        }
    }

    /**
     * Builds the line "<count> pol." plus component cost and margin, or hides the summary and
     * unticks compose when no entries remain.
     */
    private void updateRecipeSummary() {
        if (recipeEntries.isEmpty()) {
            recipeSummary.setVisibility(View.GONE);
            compose.setChecked(false);
            return;
        }
        recipeSummary.setVisibility(View.VISIBLE);

        String currency = "";
        if (base != null && base.getBasedCurrency() != null) {
            currency = base.getBasedCurrency().getCurrency_symbol();
        }

        double costSum = 0;
        for (RecipeEntry e : recipeEntries) {
            // Each entry's cost comes from the stored item linked to its element; entries without
            // such an item or without a positive price add nothing, so costSum can be lower than
            // the full recipe cost.
            Items componentItem = new Select().from(Items.class)
                    .where("element = ?", e.getElement().getId())
                    .executeSingle();
            if (componentItem != null && componentItem.getPrice() != null && componentItem.getPrice() > 0) {
                costSum += componentItem.getPrice() * e.getQuantity();
            }
        }

        // Current sale price; stays 0 when the field is empty or not a number, which suppresses
        // the margin part.
        double token = 0;
        try {
            token = Double.parseDouble(price.getText().toString());
        } catch (Exception ignore) {}

        StringBuilder info = new StringBuilder();
        info.append(recipeEntries.size()).append(" pol.");
        if (costSum > 0) {
            info.append(" • ").append(Utils.normalizeMoney(costSum)).append(" ").append(currency);
        }
        // Margin is shown only when both a price and a cost exist, and it is taken relative to the
        // sale price. Example: price 100 and cost 60 give a margin of 40 and 40%.
        if (token > 0 && costSum > 0) {
            double margin = token - costSum;
            double marginPct = (margin / token) * 100.0;
            info.append(" • marže ").append(Utils.normalizeMoney(margin)).append(" ").append(currency)
                    .append(" (").append(String.format("%.0f", marginPct)).append("%)");
        }
        recipeInfo.setText(info.toString());
    }

    /**
     * Validates name, tax, the compose rules, price and size in that order, stopping at the first
     * failure with an error on that field or a toast; only then does it write the item.
     */
    private void saveItem(MaterialDialog dialog) {

        // check values
        if (name.getText().length() == 0) {
            name.setError(context.getResources().getString(R.string.thisFieldIsRequired));
            return;
        }

        // Position 0 is the spinner hint, meaning no tax was chosen.
        if (taxrate.getSelectedItemPosition() == 0) {
            taxrate.setError(context.getResources().getString(R.string.thisFieldIsRequired));
            return;
        }

        boolean isOnline = base != null && base.isOnline();
        // A composed item can be saved only while online, because it is always sent to the API
        // below, and it needs at least one recipe entry.
        if (compose.isChecked()) {
            if (!isOnline) {
                Toast.makeText(context, context.getString(R.string.compose_requires_online), Toast.LENGTH_LONG).show();
                return;
            }
            if (recipeEntries.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.recipe_min_one_element), Toast.LENGTH_LONG).show();
                return;
            }
        }

        Double priceValue;
        Double sizeValue;
        try {
            // A parse failure marks the field and stops; the dialog stays open.
            priceValue = Utils.parseOptionalNumber(price.getText());
        } catch (NumberFormatException e) {
            price.setError(context.getResources().getString(R.string.thisFieldIsRequired));
            return;
        }
        try {
            sizeValue = Utils.parseOptionalNumber(size.getText());
        } catch (NumberFormatException e) {
            size.setError(context.getResources().getString(R.string.thisFieldIsRequired));
            return;
        }

        // save changes
        item.setActive(true);
        item.setName(name.getText().toString());
        item.setBarcode(barcode.getText().toString());
        item.setItemId(itemId.getText().toString());
        item.setPrice(priceValue);

        // Position minus one undoes the hint offset, and the tax is looked up again by name.
        item.setTax(new Select().from(Taxes.class).where("name =?", taxesString[taxrate.getSelectedItemPosition() - 1]).executeSingle());

        item.setSize(sizeValue);
        // Position 0, meaning no unit was chosen, stores null.
        item.setUnit(unit.getSelectedItemPosition() != 0 ? unitsString[unit.getSelectedItemPosition() - 1] : null);

        item.setWeigh(weigh.isChecked());
        item.setCustomCompose(compose.isChecked());
        // Marks the item for a later sync, so a local-only save or a failed upload can still reach
        // the server.
        item.setNeedSync();

        // The item is saved locally before any upload, so it persists even if the request below
        // fails.
        item.save();

        // when online, send the item to the back office if auto-send is enabled or the item is custom composed
        if (base != null && base.isOnline()
                && (base.iscPref_auto_send_to_bo() || item.isCustomCompose())) {
            // The loading dialog stays up until the request's callback dismisses it.
            pDialog.show();
            sendItemToApi(dialog);
        } else {
            notifySaved();
            dialog.dismiss();
        }
    }

    /**
     * Sends the saved item as JSON with the stored auth token and the device's ANDROID_ID. It
     * creates the item remotely when it has no cloud id yet (0) and updates it by cloud id
     * otherwise.
     */
    private void sendItemToApi(MaterialDialog dialog) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String auth_token = prefs.getString("pref_auth_token", null);
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        WelrarioAPI service = base.getInterfaceServiceWithTimeOut(
                base.getTimeoutSeconds(), "https://api.vendor.example/");

        JsonObject json = new JsonObject();
        json.addProperty("name", item.getName());
        json.addProperty("ean_code", item.getBarcode());
        // Price goes out as a string, empty when unset.
        json.addProperty("price", item.getPrice() == null ? "" : item.getPrice().toString());

        json.addProperty("size", item.getSize());
        // The remote item_id is taken from the SKU, not from the item id field.
        json.addProperty("item_id", item.getSku());
        json.addProperty("tax_id", item.getTax().getCloudId());
        json.addProperty("unit_name", item.getUnit());
        json.addProperty("weigh", item.isWeigh());

        // Composed items also carry their recipe as element cloud ids with quantities; only the
        // entries held in memory are sent.
        if (item.isCustomCompose()) {
            json.addProperty("is_custom_compose", 1);
            json.addProperty("activated", 1);
            JsonArray recipeArr = new JsonArray();
            for (RecipeEntry e : recipeEntries) {
                JsonObject ej = new JsonObject();
                ej.addProperty("element_id", e.getElement().getCloudId());
                ej.addProperty("quantity", e.getQuantity());
                recipeArr.add(ej);
            }
            json.add("recipe", recipeArr);
        }

        Call<JsonObject> call = item.getCloud_id() == 0
                ? service.createItem(auth_token, androidID, json)
                : service.updateItem(auth_token, androidID, json, item.getCloud_id());

        // Retrofit on Android runs these callbacks on the main thread, so views and toasts can be
        // touched directly.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pDialog.dismiss();
                JsonObject body = response.body();

                // An err value of 0 marks success; the returned id is stored so later saves update
                // instead of create.
                if (body != null && body.get("err").getAsInt() == 0) {
                    if (body.has("id")) {
                        item.setCloud_id(body.get("id").getAsLong());
                    }
                    item.synced();
                    item.setLocked(false);
                    item.save();

                    // When the response carries the item data, it is also stored through base.
                    if (body.has("data")) {
                        JsonObject dataObj = body.get("data").getAsJsonObject();
                        base.saveItemByJson(dataObj);
                    }

                    notifySaved();
                    dialog.dismiss();
                } else {
                    // On a server error the form stays open with the server's message, or "Error"
                    // when none is given, and the local copy keeps its sync flag.
                    String errMsg = body != null && body.has("msg") ? body.get("msg").getAsString() : "Error";
                    Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network failures are reported to Sentry and leave the form open for another
                // attempt.
                pDialog.dismiss();
                Sentry.captureException(t);
                Toast.makeText(context, context.getResources().getString(R.string.TheInternetIsNotAvailable), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Tells the listener, if one is set, right before the form closes after a save.
     */
    private void notifySaved() {
        if (listener != null) listener.onItemSaved(item);
    }
}
