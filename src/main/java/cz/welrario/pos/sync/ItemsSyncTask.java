/*
 * Imports the item catalogue from a JSON payload into the local ActiveAndroid tables on a
 * background thread, then rebuilds the item-dependency table and reports the outcome to a
 * listener. doInBackground walks the "items" array and looks up each entry by cloud_id. It then
 * either fills a new Items row or overwrites the matching row field by field, and saves it. Once
 * every item is stored it deletes all ItemDependent rows and recreates them from
 * "items_dependents", resolving both ends against the stored items. The result flag goes to
 * onPostExecute, which calls success with the code "items" or failure on the listener given to the
 * constructor.
 */
package cz.welrario.pos.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.text.Normalizer;

/**
 * The JsonObject passed to execute is ignored, because doInBackground reads only the data field
 * set in the constructor.
 */
class ItemsSyncTask extends AsyncTask<JsonObject, String, Boolean> {

    /**
     * Payload holding the "items" and "items_dependents" arrays; it is read only in
     * doInBackground.
     */
    public JsonObject data;

    /**
     * Receives the outcome on the main thread in onPostExecute, where it is called without a null
     * check, so it must be set.
     */
    public ItemsSyncTaskInterface onEventListener;



    public ItemsSyncTask(JsonObject data, ItemsSyncTaskInterface onEventListener){
        this.onEventListener = onEventListener;
        this.data = data;
    }

    /**
     * Adds nothing beyond the AsyncTask default; no setup runs before the background work.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(JsonObject... params){
        // The whole import sits in one try. Any RuntimeException not caught by an inner handler,
        // such as a NullPointerException from an absent required key, ends the run with false, and
        // items saved before it stay stored.
        try {

                // If the "items" key is missing, get returns null and getAsJsonArray throws, so
                // the run returns false before anything is written.
                JsonArray array = data.get("items").getAsJsonArray();

                for(int i = 0; i < array.size(); i++){
                    JsonElement x = array.get(i);

                    // The server id decides the branch. An entry with id 42 updates the row whose
                    // cloud_id is 42 if one exists; otherwise a new row is built. A missing id key
                    // throws and ends the run.
                    Items item = new Select().from(Items.class).where("cloud_id = ?", x.getAsJsonObject().get("id").getAsInt()).executeSingle();

                    if(item == null){
                        item = new Items();

                        // Only an activated value of exactly 1 marks the row active, so 0 and 2
                        // both give false. A JSON null here is not caught locally and fails the
                        // whole run.
                        item.setActive(x.getAsJsonObject().get("activated").getAsInt() == 1);
                        // cloud_id is written only for new rows. It is the key that later lookups
                        // use to find this item, including parent and dependency links.
                        item.setCloud_id(x.getAsJsonObject().get("id").getAsLong());
                        // Gson throws UnsupportedOperationException when a JSON null is read as a
                        // number or string, so each block like this maps a null value to a
                        // default. An absent key gives a NullPointerException instead, which these
                        // blocks do not catch.
                        try{
                            item.setDiscount(x.getAsJsonObject().get("discount").getAsDouble());
                        } catch (UnsupportedOperationException e){
                            item.setDiscount(0.0);
                        }
                        try{
                            item.setDiscount_in_amount(x.getAsJsonObject().get("discount_in_amount").getAsDouble());
                        } catch (UnsupportedOperationException e){
                            item.setDiscount_in_amount(0.0);
                        }

                        // Builds the search text from barcode, name, item id, category and
                        // supplier, joined by single spaces. Each value is read through
                        // Utils.getStringFromJson with an empty string as the second argument.
                        String stringForAscii = Utils.getStringFromJson(x.getAsJsonObject().get("ean_code"), "") + " "
                                + Utils.getStringFromJson(x.getAsJsonObject().get("name"), "") + " "
                                + Utils.getStringFromJson(x.getAsJsonObject().get("item_id"), "") + " "
                                + Utils.getStringFromJson(x.getAsJsonObject().get("category_name"), "") + " "
                                + Utils.getStringFromJson(x.getAsJsonObject().get("supplier_name"), "");

                        // NFD splits accented letters into a base letter plus a combining mark,
                        // and the regex removes every non-ASCII char. After lowercasing, "Káva
                        // Nápoje" becomes "kava napoje".
                        item.setAscii(Normalizer.normalize(stringForAscii, Normalizer.Form.NFD)
                                .replaceAll("[^\\p{ASCII}]", "").toLowerCase());

                        try{
                            // Stored lowercased, like the ascii text; a null ean_code stores null
                            // rather than an empty string.
                            item.setBarcode(x.getAsJsonObject().get("ean_code").getAsString().toLowerCase());
                        } catch (UnsupportedOperationException e){
                            item.setBarcode(null);
                        }
                        try{
                            item.setSku(x.getAsJsonObject().get("sku").getAsString());
                        } catch (UnsupportedOperationException e){
                            item.setSku(null);
                        }
                        try{
                            item.setItemId(x.getAsJsonObject().get("item_id").getAsString());
                        } catch (UnsupportedOperationException e){
                            item.setItemId(null);
                        }
                        try{
                            item.setPlu(x.getAsJsonObject().get("plu").getAsString());
                        } catch (UnsupportedOperationException e){
                            item.setPlu(null);
                        }
                        try{
                            item.setDescription(x.getAsJsonObject().get("description").getAsString());
                        } catch (UnsupportedOperationException e){
                            item.setDescription(null);
                        }
                        try{
                            // A null discountable value defaults to allowing discounts; otherwise
                            // only 1 counts as true.
                            item.setDiscountable(x.getAsJsonObject().get("discountable").getAsInt() == 1);
                        } catch (UnsupportedOperationException e){
                            item.setDiscountable(true);
                        }
                        //set info whether it is inventory item
                        try {
                            // An element_id greater than 1 flags the item as inventory, so ids 0
                            // and 1 both give false, as does a null id.
                            item.setInventory(x.getAsJsonObject().get("element_id").getAsInt() > 1);
                        } catch (UnsupportedOperationException e){
                            item.setInventory(false);
                        }

                        // The name has no fallback. A null name throws
                        // UnsupportedOperationException, which only the outer handler catches,
                        // failing the run.
                        item.setName(x.getAsJsonObject().get("name").getAsString());

                        // Catching Exception here also covers an absent name_for_printer key,
                        // which falls back to an empty string.
                        try{ item.setNameForPrinter(x.getAsJsonObject().get("name_for_printer").getAsString()); }
                        catch (Exception e){ item.setNameForPrinter(""); }
                        try{
                            // Price and quantity fall back to null, not zero, so code reading
                            // these fields must handle a missing number.
                            item.setPrice(x.getAsJsonObject().get("price").getAsDouble());
                        } catch (UnsupportedOperationException e){
                            item.setPrice(null);
                        }
                        try{
                            item.setQuantity(x.getAsJsonObject().get("quantity").getAsDouble());
                        } catch (UnsupportedOperationException e){
                            item.setQuantity(null);
                        }
                        //set whether it is possible to sell item even if stock value < 1
                        try{
                            // A null flag defaults to allowing the sale; any value other than 1
                            // forbids it.
                            item.setSell_over_stock(x.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
                        } catch (UnsupportedOperationException e){
                            item.setSell_over_stock(true);
                        }
                        try{
                            // A null printer_id stores 0.
                            item.setShippingToPrinter(x.getAsJsonObject().get("printer_id").getAsInt());
                        } catch (UnsupportedOperationException e){
                            item.setShippingToPrinter(0);
                        }

                        // This block also catches NullPointerException, so both a null value and
                        // an absent liability_tender_id key give 0.
                        try{
                            item.setLiability_tender(x.getAsJsonObject().get("liability_tender_id").getAsInt());
                        } catch (UnsupportedOperationException e){
                            item.setLiability_tender(0);
                        } catch (NullPointerException e) {
                            item.setLiability_tender(0);
                        }

                        try{
                            item.setLiability_tender(x.getAsJsonObject().get("liability_tender_id").getAsInt());
                        } catch (UnsupportedOperationException | NullPointerException e){
                            item.setLiability_tender(0);
                        }
                        //try to set tax for item
                        try{
                            // The tax row is looked up by its cloudId, and the Integer cast boxes
                            // the value for the query's argument list. If no Taxes row matches,
                            // executeSingle returns null and the item is left without a tax.
                            item.setTax(new Select().from(Taxes.class).where("cloudId = ?", (Integer) x.getAsJsonObject().get("tax_id").getAsInt()).executeSingle());
                        } catch (UnsupportedOperationException e){
                            item.setTax(null);
                        }
                        try{ //set takeaway tax, falls back to the main tax
                            // The fallback applies only to a null tax_takeaway_id. An id that
                            // matches no Taxes row leaves the takeaway tax null rather than
                            // copying the main tax. The fallback relies on setTax having run just
                            // above.
                            item.setTakeawayTax(new Select().from(Taxes.class).where("cloudId = ?", (Integer) x.getAsJsonObject().get("tax_takeaway_id").getAsInt()).executeSingle());
                        } catch (UnsupportedOperationException e) {
                            item.setTakeawayTax(item.getTax());
                        }
                        try{
                            item.setUnit(x.getAsJsonObject().get("unit_shortcut").getAsString());
                        } catch (UnsupportedOperationException e){
                            item.setUnit("");
                        }
                        try{
                            item.setSize(x.getAsJsonObject().get("size").getAsDouble());
                        } catch (UnsupportedOperationException e){
                            item.setSize(null);
                        }
                        try{
                            item.setMeasureText(x.getAsJsonObject().get("measure_text").getAsString());
                        } catch (UnsupportedOperationException e){
                            item.setMeasureText("");
                        }
                        try{
                            // A null product_type defaults to "Product".
                            item.setProductType(x.getAsJsonObject().get("product_type").getAsString());
                        } catch (UnsupportedOperationException e){
                            item.setProductType("Product");
                        }
                        //set whether item is modifier
                        try{
                            item.setModifier(x.getAsJsonObject().get("modifier").getAsInt() == 1);
                        } catch (UnsupportedOperationException e){
                            item.setModifier(false);
                        }

                        /* Set field custom_compose (1 => true) */
                        try {
                            // The flag is set only when the key exists. Without the key, the row
                            // keeps whatever customCompose value it already had, and the absence
                            // is only logged.
                            if (x.getAsJsonObject().has("is_custom_compose")) {
                                int cc = x.getAsJsonObject().get("is_custom_compose").getAsInt();
                                item.setCustomCompose(cc == 1);
                                if (cc == 1) Log.i("ItemsSync", "compose=1 for item: " + x.getAsJsonObject().get("id"));
                            } else {
                                Log.i("ItemsSync", "no is_custom_compose field for item: " + x.getAsJsonObject().get("id"));
                            }
                        } catch (Exception e) {
                            // Any parse failure, such as a non-numeric value, is logged through
                            // Sentry's logcat adapter and does not stop the item from being saved.
                            SentryLogcatAdapter.w("ItemsSync", "is_custom_compose parse error: " + e.getMessage() + " raw=" + x.getAsJsonObject().get("is_custom_compose"));
                        }

                        //try to set master item
                        try{
                            // The parent is resolved against rows already stored, and new rows are
                            // saved in array order. On a first import a parent must therefore come
                            // before its children in the array; otherwise the child gets a null
                            // master item until a later sync.
                            item.setMasterItem(new Select().from(Items.class).where("cloud_id = ?", x.getAsJsonObject().get("parent_id").getAsString()).executeSingle());
                        } catch (UnsupportedOperationException e){
                            item.setMasterItem(null);
                        }

                        //set category and supplier name
                        try {
                            item.setCategoryName(x.getAsJsonObject().get("category_name").getAsString());
                        } catch (UnsupportedOperationException e) {
                            item.setCategoryName("");
                        }
                        try {
                            item.setSupplierName(x.getAsJsonObject().get("supplier_name").getAsString());
                        } catch (UnsupportedOperationException e) {
                            item.setSupplierName("");
                        }

                        try{
                            // Catching Exception means any failure, including an absent
                            // element_id, leaves the item without an element; a lookup that
                            // matches no row also yields null.
                            item.setElement(new Select().from(Element.class).where("cloud_id = ?", x.getAsJsonObject().get("element_id").getAsInt()).executeSingle());
                        } catch (Exception e){
                            item.setElement(null);
                        }

                        // weigh has no fallback, so a null or absent value fails the whole run
                        // after earlier items were already saved.
                        item.setWeigh(x.getAsJsonObject().get("weigh").getAsInt() == 1);

                        // Each item is saved as soon as it is built, so later entries in the same
                        // array can find it as a master item.
                        item.save();
                    } else {
                        // The update branch refreshes the same fields as the create branch on the
                        // existing row but keeps its cloud_id. A field added to one branch must
                        // also be added to the other, or updates and first imports will differ.
                        item.setActive(x.getAsJsonObject().get("activated").getAsInt() == 1);

                        try{
                            item.setDiscount(x.getAsJsonObject().get("discount").getAsDouble());
                        } catch (UnsupportedOperationException e){
                            item.setDiscount(0.0);
                        }
                        try{
                            item.setDiscount_in_amount(x.getAsJsonObject().get("discount_in_amount").getAsDouble());
                        } catch (UnsupportedOperationException e){
                            item.setDiscount_in_amount(0.0);
                        }

                        String stringForAscii = Utils.getStringFromJson(x.getAsJsonObject().get("ean_code"), "") + " "
                                + Utils.getStringFromJson(x.getAsJsonObject().get("name"), "") + " "
                                + Utils.getStringFromJson(x.getAsJsonObject().get("item_id"), "") + " "
                                + Utils.getStringFromJson(x.getAsJsonObject().get("category_name"), "") + " "
                                + Utils.getStringFromJson(x.getAsJsonObject().get("supplier_name"), "");

                        item.setAscii(Normalizer.normalize(stringForAscii, Normalizer.Form.NFD)
                                .replaceAll("[^\\p{ASCII}]", "").toLowerCase());
                        try{
                            item.setBarcode(x.getAsJsonObject().get("ean_code").getAsString().toLowerCase());
                        } catch (UnsupportedOperationException e){
                            item.setBarcode(null);
                        }
                        try{
                            item.setSku(x.getAsJsonObject().get("sku").getAsString());
                        } catch (UnsupportedOperationException e){
                            item.setSku(null);
                        }
                        try{
                            item.setItemId(x.getAsJsonObject().get("item_id").getAsString());
                        } catch (UnsupportedOperationException e){
                            item.setItemId(null);
                        }
                        try{
                            item.setPlu(x.getAsJsonObject().get("plu").getAsString());
                        } catch (UnsupportedOperationException e){
                            item.setPlu(null);
                        }
                        try{
                            item.setDescription(x.getAsJsonObject().get("description").getAsString());
                        } catch (UnsupportedOperationException e){
                            item.setDescription(null);
                        }
                        try{
                            item.setDiscountable(x.getAsJsonObject().get("discountable").getAsInt() == 1);
                        } catch (UnsupportedOperationException e){
                            item.setDiscountable(true);
                        }
                        //set info whether it is inventory item
                        try {
                            item.setInventory(x.getAsJsonObject().get("element_id").getAsInt() > 1);
                        } catch (UnsupportedOperationException e){
                            item.setInventory(false);
                        }
                        // Here liability_tender is read once, with the same rule: a null value or
                        // absent key gives 0.
                        try{
                            item.setLiability_tender(x.getAsJsonObject().get("liability_tender_id").getAsInt());
                        } catch (UnsupportedOperationException | NullPointerException e){
                            item.setLiability_tender(0);
                        }
                        item.setName(x.getAsJsonObject().get("name").getAsString());
                        try{ item.setNameForPrinter(x.getAsJsonObject().get("name_for_printer").getAsString()); }
                        catch (Exception e){ item.setNameForPrinter(""); }
                        try{
                            item.setPrice(x.getAsJsonObject().get("price").getAsDouble());
                        } catch (UnsupportedOperationException e){
                            item.setPrice(null);
                        }
                        try{
                            item.setQuantity(x.getAsJsonObject().get("quantity").getAsDouble());
                        } catch (UnsupportedOperationException e){
                            item.setQuantity(null);
                        }
                        //set whether it is possible to sell item even if stock value < 1
                        try{
                            item.setSell_over_stock(x.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
                        } catch (UnsupportedOperationException e){
                            item.setSell_over_stock(true);
                        }
                        try{
                            item.setShippingToPrinter(x.getAsJsonObject().get("printer_id").getAsInt());
                        } catch (UnsupportedOperationException e){
                            item.setShippingToPrinter(0);
                        }

                        //try to set tax for item
                        try{
                            item.setTax(new Select().from(Taxes.class).where("cloudId = ?", (Integer) x.getAsJsonObject().get("tax_id").getAsInt()).executeSingle());
                        } catch (UnsupportedOperationException e){
                            item.setTax(null);
                        }
                        try{ //set takeaway tax, falls back to the main tax
                            item.setTakeawayTax(new Select().from(Taxes.class).where("cloudId = ?", (Integer) x.getAsJsonObject().get("tax_takeaway_id").getAsInt()).executeSingle());
                        } catch (UnsupportedOperationException e){
                            item.setTakeawayTax(item.getTax());
                        }
                        try{
                            item.setUnit(x.getAsJsonObject().get("unit_shortcut").getAsString());
                        } catch (UnsupportedOperationException e){
                            item.setUnit("");
                        }
                        try{
                            item.setSize(x.getAsJsonObject().get("size").getAsDouble());
                        } catch (UnsupportedOperationException e){
                            item.setSize(null);
                        }
                        try{
                            item.setMeasureText(x.getAsJsonObject().get("measure_text").getAsString());
                        } catch (UnsupportedOperationException e){
                            item.setMeasureText("");
                        }
                        try{
                            item.setProductType(x.getAsJsonObject().get("product_type").getAsString());
                        } catch (UnsupportedOperationException e){
                            item.setProductType("Product");
                        }
                        //set whether item is modifier
                        try{
                            item.setModifier(x.getAsJsonObject().get("modifier").getAsInt() == 1);
                        } catch (UnsupportedOperationException e){
                            item.setModifier(false);
                        }

                        /* Set field custom_compose (1 => true) */
                        try {
                            // As when creating, a missing key leaves the stored customCompose
                            // unchanged, so a flag set by an earlier sync survives payloads that
                            // omit it.
                            if (x.getAsJsonObject().has("is_custom_compose")) {
                                int cc = x.getAsJsonObject().get("is_custom_compose").getAsInt();
                                item.setCustomCompose(cc == 1);
                                if (cc == 1) Log.i("ItemsSync", "UPDATE compose=1 for item: " + x.getAsJsonObject().get("id"));
                            } else {
                                Log.i("ItemsSync", "UPDATE no is_custom_compose field for item: " + x.getAsJsonObject().get("id"));
                            }
                        } catch (Exception e) {
                            SentryLogcatAdapter.w("ItemsSync", "UPDATE is_custom_compose parse error: " + e.getMessage() + " raw=" + x.getAsJsonObject().get("is_custom_compose"));
                        }

                        //try to set master item
                        try{
                            // If the parent is not found, the stored link is set to null,
                            // replacing any earlier master item.
                            item.setMasterItem(new Select().from(Items.class).where("cloud_id = ?", x.getAsJsonObject().get("parent_id").getAsString()).executeSingle());
                        } catch (UnsupportedOperationException e){
                            item.setMasterItem(null);
                        }

                        //set category and supplier name
                        try {
                            item.setCategoryName(x.getAsJsonObject().get("category_name").getAsString());
                        } catch (UnsupportedOperationException e) {
                            item.setCategoryName("");
                        }
                        try {
                            item.setSupplierName(x.getAsJsonObject().get("supplier_name").getAsString());
                        } catch (UnsupportedOperationException e) {
                            item.setSupplierName("");
                        }

                        try{
                            item.setElement(new Select().from(Element.class).where("cloud_id = ?", x.getAsJsonObject().get("element_id").getAsInt()).executeSingle());
                        } catch (Exception e){
                            item.setElement(null);
                        }

                        // As in the create branch, a null or absent weigh value aborts the run
                        // here.
                        item.setWeigh(x.getAsJsonObject().get("weigh").getAsInt() == 1);

                        item.save();
                    }
                }

            // If "items_dependents" is absent, getAsJsonArray throws NullPointerException before
            // the delete runs. The handler below captures it, the existing dependency rows are
            // kept, and the run still returns true.
            try {
                //recreate items dependents after all items are saved
                JsonArray array_dependents = data.get("items_dependents").getAsJsonArray();

                //DELETE ITEMS DEPENDENTS FROM DB
                new Delete().from(ItemDependent.class).execute();

                // After the delete the table holds only entries from this payload: two entries
                // yield two rows, or fewer if an entry fails.
                for(int i = 0; i < array_dependents.size(); i++) {
                    // Each entry has its own try, so a bad entry is reported to Sentry and skipped
                    // while the rest are still saved.
                    try{
                            JsonElement x = array_dependents.get(i);

                            ItemDependent item_dependent = new ItemDependent();

                            // Both ends are found by cloud_id among the stored items; an id with
                            // no stored item gives null for that end rather than an error.
                            item_dependent.setDependent_item(new Select().from(Items.class).where("cloud_id = ?", x.getAsJsonObject().get("dependent_item_id").getAsInt()).executeSingle());
                            item_dependent.setItem(new Select().from(Items.class).where("cloud_id = ?", x.getAsJsonObject().get("item_id").getAsInt()).executeSingle());
                            // A null or absent quantity throws here, and the entry's handler drops
                            // that entry before it is saved.
                            item_dependent.setQuantity(x.getAsJsonObject().get("quantity").getAsDouble());

                            item_dependent.save();

                    } catch (Exception e){
                        Sentry.captureException(e);
                    }
                }
            }catch(NullPointerException e){
                    Sentry.captureException(e);
            }

            // Returns true even when dependency entries failed, since those errors were only
            // reported.
            return true;
        } catch (RuntimeException e){
            // Reports the failure and signals it to onPostExecute; rows saved before the exception
            // are not rolled back here.
            Sentry.captureException(e);
            return false;
        }
    }

    /**
     * Nothing in this class calls publishProgress, so this override only passes values on to the
     * default.
     */
    @Override
    protected void onProgressUpdate(String... values){
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground. success receives the fixed code "items"
        // and a null Model.
        if(result){
            onEventListener.success("items", null);
        }
        else {
            onEventListener.failure();
        }
    }

    /**
     * Callback contract for the caller. success receives a code naming what was synced plus an
     * optional model. failure takes no details, because the exception has already been sent to
     * Sentry.
     */
    public interface ItemsSyncTaskInterface {
        void success(String code, Model object);
        void failure();
    }
}
