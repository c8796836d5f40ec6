package cz.welrario.pos;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.utils.Utils;
import java.text.Normalizer;

/**
 * Base activity that holds one callback listener of each kind, passes barcode scan results to the
 * current fragment, and creates or updates local Items from backend JSON keyed by cloud_id.
 */
public class Base extends AppCompatActivity {

    /**
     * Zavolá po dokončení dané úlohy
     *
     */
    public interface BaseInterface {

        void FinishTransaction(Object data);

        void TransactionNotSend(Object data, String message);

        void FinishOrder(Object data);

        void SendMessage(String msg);

        void FinishEET(Orders order);

        void CancalInvoice(boolean error);

        void UpdateOrder(Orders order);

        void UpdateCustomer(Customers customer);

        void ReorderItem();

        void OrderPrinted(Orders order, int code, String supplierName);
    }

    /**
     * Inicializace směny
     */
    public interface ShiftInterface {
        void InitShift();
    }

    public interface BaseInterfaceCheckOrders {
        void SyncWithBackoffice(boolean test);
    }

    /**
     * Only one listener of each kind is held, so a later setter call replaces the earlier one.
     */
    BaseInterface onExecuteListner;

    BaseInterfaceCheckOrders onExecuteListnerCheckOrders;

    ShiftInterface onShiftListner;

    // Interfacy
    public void setOnExecuteListner(BaseInterface listner) {
        this.onExecuteListner = listner;
    }

    public void setOnShiftListner(ShiftInterface listner) {
        this.onShiftListner = listner;
    }

    public void setOnExecuteListnerCheckOrders(BaseInterfaceCheckOrders listner) {
        this.onExecuteListnerCheckOrders = listner;
    }

    private static String optString(JsonObject json, String fieldName) {
        JsonElement value = json.get(fieldName);
        return value != null && !value.isJsonNull() ? value.getAsString() : "";

    }

    private static int optInt(JsonObject json, String fieldName, int defaultValue) {
        JsonElement value = json.get(fieldName);
        if (value != null && !value.isJsonNull()) {
            try {
                return value.getAsInt();
            } catch (NumberFormatException | UnsupportedOperationException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private static long optLong(JsonObject json, String fieldName) {
        JsonElement value = json.get(fieldName);
        if (value != null && !value.isJsonNull()) {
            try {
                return value.getAsLong();
            } catch (NumberFormatException e) {
                return System.currentTimeMillis() / 1000L;
            }
        }
        return System.currentTimeMillis() / 1000L;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful scan started through IntentIntegrator is passed on.
        // super.onActivityResult still runs for every result, including the ones passed on here.
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK) {
            //Získám zadaný barcode
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                // The fragment in frame_container gets the raw Intent and parses the barcode
                // itself.
                getSupportFragmentManager()
                        .findFragmentById(R.id.frame_container)
                        .onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Save Item to database
     *
     * @param obj jsonObject from backend
     * @return the existing Item after update, null when a new Item was created
     */
    public Items saveItemByJson(JsonElement obj) {
        // "id" must be present and numeric, or the lookup throws before anything is written.
        // Matching on cloud_id makes this an upsert: a second call with the same id updates the
        // same row instead of adding another.
        Items item = new Select()
                .from(Items.class)
                .where("cloud_id = ?", obj.getAsJsonObject().get("id").getAsInt())
                .executeSingle();
        // In both branches "id", "activated", "name" and "weigh" are read without a fallback. A
        // missing key makes get() return null, the getAs call throws NullPointerException, and
        // save() is never reached. Most other fields catch only UnsupportedOperationException,
        // which Gson throws for a JSON null. So an explicit null takes the fallback, while an
        // absent key still throws.
        if (item == null) {
            Items newItem = new Items();
            newItem.setCloud_id(obj.getAsJsonObject().get("id").getAsLong());
            newItem.setActive(obj.getAsJsonObject().get("activated").getAsInt() == 1);

            try {
                // A JSON null or a non-numeric value gives no discount (0.0) instead of failing
                // the import.
                newItem.setDiscount(obj.getAsJsonObject().get("discount").getAsDouble());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                newItem.setDiscount(0.0);
            }

            try {
                newItem.setDiscount_in_amount(obj.getAsJsonObject().get("discount_in_amount").getAsDouble());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                newItem.setDiscount_in_amount(0.0);
            }

            String barcode = Utils.getStringFromJson(obj.getAsJsonObject().get("ean_code"), "");
            String name = Utils.getStringFromJson(obj.getAsJsonObject().get("name"), "");
            String itemId = Utils.getStringFromJson(obj.getAsJsonObject().get("item_id"), "");
            String category = Utils.getStringFromJson(obj.getAsJsonObject().get("category_name"), "");
            String supplier = Utils.getStringFromJson(obj.getAsJsonObject().get("supplier_name"), "");

            // Builds the lowercase ASCII search text. NFD splits accented letters into a base
            // letter plus a combining mark, and the filter then drops the mark. Example: barcode
            // "859", name "Káva", item_id "K1", category "Nápoje", empty supplier gives "859 kava
            // k1 napoje " with a trailing space. Characters that have no ASCII base letter are
            // dropped completely.
            String unaccented = Normalizer
                    .normalize(barcode + " " + name + " " + itemId + " " + category + " " + supplier, Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "")
                    .toLowerCase();
            newItem.setAscii(unaccented);

            try {
                // The barcode is stored lowercase, like the search text above.
                String eanCode = obj.getAsJsonObject().get("ean_code").getAsString();
                newItem.setBarcode(eanCode.toLowerCase());
            } catch (UnsupportedOperationException e) {
                newItem.setBarcode(null);
            }

            try {
                newItem.setSku(obj.getAsJsonObject().get("sku").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setSku(null);
            }

            try {
                newItem.setItemId(obj.getAsJsonObject().get("item_id").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setItemId(null);
            }

            try {
                newItem.setPlu(obj.getAsJsonObject().get("plu").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setPlu(null);
            }

            try {
                newItem.setDescription(obj.getAsJsonObject().get("description").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setDescription(null);
            }

            try {
                // A JSON null counts as discountable.
                newItem.setDiscountable(obj.getAsJsonObject().get("discountable").getAsInt() == 1);
            } catch (UnsupportedOperationException e) {
                newItem.setDiscountable(true);
            }

            try {
                // Only element ids above 1 mark the item as inventory-tracked, so 0 and 1 both
                // give false.
                newItem.setInventory(obj.getAsJsonObject().get("element_id").getAsInt() > 1);
            } catch (UnsupportedOperationException e) {
                newItem.setInventory(false);
            }


            // "name" is required here even though the search text above tolerates a null name.
            newItem.setName(obj.getAsJsonObject().get("name").getAsString());

            try {
                // Any failure, including a missing key, leaves an empty printer name.
                newItem.setNameForPrinter(obj.getAsJsonObject().get("name_for_printer").getAsString());
            } catch (Exception e) {
                newItem.setNameForPrinter("");
            }

            try {
                newItem.setPrice(obj.getAsJsonObject().get("price").getAsDouble());
            } catch (UnsupportedOperationException e) {
                newItem.setPrice(null);
            }

            try {
                newItem.setQuantity(obj.getAsJsonObject().get("quantity").getAsDouble());
            } catch (UnsupportedOperationException e) {
                newItem.setQuantity(null);
            }

            try {
                // A JSON null allows selling with an empty warehouse.
                newItem.setSell_over_stock(obj.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
            } catch (UnsupportedOperationException e) {
                newItem.setSell_over_stock(true);
            }

            try {
                newItem.setShippingToPrinter(obj.getAsJsonObject().get("printer_id").getAsInt());
            } catch (UnsupportedOperationException e) {
                newItem.setShippingToPrinter(0);
            }

            try {
                // This catches NullPointerException as well, so a missing liability_tender_id also
                // stores 0.
                newItem.setLiability_tender(obj.getAsJsonObject().get("liability_tender_id").getAsInt());
            } catch (UnsupportedOperationException e) {
                newItem.setLiability_tender(0);
            } catch (NullPointerException e) {
                newItem.setLiability_tender(0);
            }

            try {
                newItem.setLiability_tender(obj.getAsJsonObject().get("liability_tender_id").getAsInt());
            } catch (UnsupportedOperationException | NullPointerException e) {
                newItem.setLiability_tender(0);
            }

            try {
                // A JSON null tax_id leaves no tax. An id with no matching local Taxes row also
                // gives null, because executeSingle finds nothing. Taxes must be synced before
                // items for the link to resolve.
                newItem.setTax(new Select()
                        .from(Taxes.class)
                        .where("cloudId = ?", obj.getAsJsonObject().get("tax_id").getAsInt())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                newItem.setTax(null);
            }

            try {
                // When tax_takeaway_id is JSON null, the regular tax is reused. This relies on
                // setTax having run just above, so keep the two steps in this order.
                newItem.setTakeawayTax(new Select()
                        .from(Taxes.class)
                        .where("cloudId = ?", obj.getAsJsonObject().get("tax_takeaway_id").getAsInt())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                newItem.setTakeawayTax(newItem.getTax());
            }


            try {
                newItem.setUnit(obj.getAsJsonObject().get("unit_shortcut").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setUnit("");
            }

            try {
                newItem.setSize(obj.getAsJsonObject().get("size").getAsDouble());
            } catch (UnsupportedOperationException e) {
                newItem.setSize(null);
            }

            try {
                newItem.setMeasureText(obj.getAsJsonObject().get("measure_text").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setMeasureText("");
            }

            try {
                // A JSON null product type defaults to "Product".
                newItem.setProductType(obj.getAsJsonObject().get("product_type").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setProductType("Product");
            }

            try {
                newItem.setModifier(obj.getAsJsonObject().get("modifier").getAsInt() == 1);
            } catch (UnsupportedOperationException e) {
                newItem.setModifier(false);
            }

            try {
                // This is set only when the key is present. Otherwise a new item keeps its model
                // default and an existing item keeps its stored value.
                if (obj.getAsJsonObject().has("is_custom_compose")) {
                    newItem.setCustomCompose(obj.getAsJsonObject().get("is_custom_compose").getAsInt() == 1);
                }
            } catch (Exception ignore) {

            }

            try {
                // The parent is looked up among items already saved locally. A child imported
                // before its parent gets no master until it is imported again. A JSON null
                // parent_id also leaves no master.
                newItem.setMasterItem(new Select()
                        .from(Items.class)
                        .where("cloud_id = ?", obj.getAsJsonObject().get("parent_id").getAsString())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                newItem.setMasterItem(null);
            }

            try {
                newItem.setCategoryName(obj.getAsJsonObject().get("category_name").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setCategoryName("");
            }

            try {
                newItem.setSupplierName(obj.getAsJsonObject().get("supplier_name").getAsString());
            } catch (UnsupportedOperationException e) {
                newItem.setSupplierName("");
            }

            try {
                // Any failure here, including an unknown element id, leaves the item without an
                // Element.
                newItem.setElement(new Select()
                        .from(Element.class)
                        .where("cloud_id = ?", obj.getAsJsonObject().get("element_id").getAsInt())
                        .executeSingle());
            } catch (Exception e) {
                newItem.setElement(null);
            }

            newItem.setWeigh(obj.getAsJsonObject().get("weigh").getAsInt() == 1);

            // Nothing is written before this call, so an exception anywhere above leaves no new
            // row.
            newItem.save();
        } else {
            // Update path. The same fields are overwritten from the JSON. item_id is not rewritten
            // here and keeps the value from creation, although item_id still feeds the search text
            // below.
            item.setActive(obj.getAsJsonObject().get("activated").getAsInt() == 1);

            try {
                // Unlike the create path, a non-numeric discount is not caught here and throws.
                item.setDiscount(obj.getAsJsonObject().get("discount").getAsDouble());
            } catch (UnsupportedOperationException e) {
                item.setDiscount(0.0);
            }

            try {
                item.setDiscount_in_amount(obj.getAsJsonObject().get("discount_in_amount").getAsDouble());
            } catch (UnsupportedOperationException e) {
                item.setDiscount_in_amount(0.0);
            }

            String barcode = Utils.getStringFromJson(obj.getAsJsonObject().get("ean_code"), "");
            String name = Utils.getStringFromJson(obj.getAsJsonObject().get("name"), "");
            String itemId = Utils.getStringFromJson(obj.getAsJsonObject().get("item_id"), "");
            String category = Utils.getStringFromJson(obj.getAsJsonObject().get("category_name"), "");
            String supplier = Utils.getStringFromJson(obj.getAsJsonObject().get("supplier_name"), "");

            String unaccented = Normalizer
                    .normalize(barcode + " " + name + " " + itemId + " " + category + " " + supplier, Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "")
                    .toLowerCase();
            item.setAscii(unaccented);

            try {
                item.setBarcode(obj.getAsJsonObject().get("ean_code").getAsString().toLowerCase());
            } catch (UnsupportedOperationException e) {
                item.setBarcode(null);
            }

            try {
                item.setSku(obj.getAsJsonObject().get("sku").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setSku(null);
            }

            try {
                item.setPlu(obj.getAsJsonObject().get("plu").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setPlu(null);
            }

            try {
                item.setDescription(obj.getAsJsonObject().get("description").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setDescription(null);
            }

            try {
                item.setDiscountable(obj.getAsJsonObject().get("discountable").getAsInt() == 1);
            } catch (UnsupportedOperationException e) {
                item.setDiscountable(true);
            }

            try {
                item.setInventory(obj.getAsJsonObject().get("element_id").getAsInt() > 1);
            } catch (UnsupportedOperationException e) {
                item.setInventory(false);
            }

            try {
                // A missing or null liability_tender_id stores 0.
                item.setLiability_tender(obj.getAsJsonObject().get("liability_tender_id").getAsInt());
            } catch (UnsupportedOperationException | NullPointerException e) {
                item.setLiability_tender(0);
            }

            item.setName(obj.getAsJsonObject().get("name").getAsString());

            try {
                item.setNameForPrinter(obj.getAsJsonObject().get("name_for_printer").getAsString());
            } catch (Exception e) {
                item.setNameForPrinter("");
            }

            try {
                item.setPrice(obj.getAsJsonObject().get("price").getAsDouble());
            } catch (UnsupportedOperationException e) {
                item.setPrice(null);
            }

            try {
                item.setQuantity(obj.getAsJsonObject().get("quantity").getAsDouble());
            } catch (UnsupportedOperationException e) {
                item.setQuantity(null);
            }

            try {
                item.setSell_over_stock(obj.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
            } catch (UnsupportedOperationException e) {
                item.setSell_over_stock(true);
            }

            try {
                item.setShippingToPrinter(obj.getAsJsonObject().get("printer_id").getAsInt());
            } catch (UnsupportedOperationException e) {
                item.setShippingToPrinter(0);
            }

            try {
                item.setTax(new Select()
                        .from(Taxes.class)
                        .where("cloudId = ?", obj.getAsJsonObject().get("tax_id").getAsInt())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                item.setTax(null);
            }


            try {
                // This depends on setTax having already run, because a null takeaway tax id copies
                // the regular tax.
                item.setTakeawayTax(new Select()
                        .from(Taxes.class)
                        .where("cloudId = ?", obj.getAsJsonObject().get("tax_takeaway_id").getAsInt())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                item.setTakeawayTax(item.getTax());
            }

            try {
                item.setUnit(obj.getAsJsonObject().get("unit_shortcut").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setUnit("");
            }

            try {
                item.setSize(obj.getAsJsonObject().get("size").getAsDouble());
            } catch (UnsupportedOperationException e) {
                item.setSize(null);
            }

            try {
                item.setMeasureText(obj.getAsJsonObject().get("measure_text").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setMeasureText("");
            }

            try {
                item.setProductType(obj.getAsJsonObject().get("product_type").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setProductType("Product");
            }

            try {
                item.setModifier(obj.getAsJsonObject().get("modifier").getAsInt() == 1);
            } catch (UnsupportedOperationException e) {
                item.setModifier(false);
            }

            try {
                // An absent key keeps the stored value rather than resetting it.
                if (obj.getAsJsonObject().has("is_custom_compose")) {
                    item.setCustomCompose(obj.getAsJsonObject().get("is_custom_compose").getAsInt() == 1);
                }
            } catch (Exception ignore) {

            }

            try {
                // The link goes to the parent as currently saved locally. A null parent_id clears
                // an earlier link.
                item.setMasterItem(new Select()
                        .from(Items.class)
                        .where("cloud_id = ?", obj.getAsJsonObject().get("parent_id").getAsString())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                item.setMasterItem(null);
            }

            try {
                item.setCategoryName(obj.getAsJsonObject().get("category_name").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setCategoryName("");
            }

            try {
                item.setSupplierName(obj.getAsJsonObject().get("supplier_name").getAsString());
            } catch (UnsupportedOperationException e) {
                item.setSupplierName("");
            }

            try {
                item.setElement(new Select()
                        .from(Element.class)
                        .where("cloud_id = ?", obj.getAsJsonObject().get("element_id").getAsInt())
                        .executeSingle());
            } catch (Exception e) {
                item.setElement(null);
            }

            item.setWeigh(obj.getAsJsonObject().get("weigh").getAsInt() == 1);

            // Setters above change only the loaded object. If an exception is thrown first, the
            // database row stays as it was.
            item.save();
        }

        return item;

    }
}
