package cz.welrario.pos;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.elements.models.ElementCategory;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Tabs;

import io.sentry.Sentry;
import java.text.Normalizer;

/**
 * Activity base that writes cloud sync JSON into the local ActiveAndroid tables.
 */
public class Base extends AppCompatActivity {
    /**
     * The JSON image_src and tab_image_src values are appended to this prefix as they are.
     */
    String pref_url_cdn = "https://cdn.pos-vendor.example/images/content-size/";


    /**
     * Upserts a local Element keyed by the JSON "id" as cloud_id. "id", "name" and
     * "sell_in_empty_warehouse" are required: a missing key throws NullPointerException and a JSON
     * null throws UnsupportedOperationException, neither caught here. Other fields fall back one
     * by one.
     */
    public Element saveElementByItem(JsonElement element) {

        Element firstElement = (Element) new Select()
                .from(Element.class)
                .where("cloud_id = ?", element.getAsJsonObject().get("id").getAsInt())
                .executeSingle();

        if (firstElement == null) {

            Element o = new Element();
            o.setCloudId(element.getAsJsonObject().get("id").getAsInt());

            // relations
            try {
                // An unknown category id yields null from executeSingle, the same result as a
                // missing or null field.
                o.setElementCategory((ElementCategory) new Select()
                        .from(ElementCategory.class)
                        .where("cloud_id = ?", element.getAsJsonObject().get("element_category_id").getAsInt())
                        .executeSingle());
            } catch (Exception e) {
                o.setElementCategory(null);
            }
            o.setName(element.getAsJsonObject().get("name").getAsString());
            String s = element.getAsJsonObject().get("name").getAsString();
            // NFD splits accented letters into base letter plus combining mark, and stripping
            // non-ASCII keeps the base, so "Káva" becomes "kava". Characters with no ASCII
            // decomposition, such as "ł", are dropped, not replaced.
            String n = Normalizer.normalize(s, Normalizer.Form.NFD);
            String h = n.replaceAll("[^\\p{ASCII}]", "");
            String asciiOfName = h.toLowerCase();
            o.setAscii(asciiOfName);

            try {
                o.setBarcode(element.getAsJsonObject().get("ean").getAsString());
            } catch (Exception e) {
                o.setBarcode("");
            }
            try {
                o.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
            } catch (Exception e) {
                o.setQuantity(0D);
            }
            try {
                o.setCost(element.getAsJsonObject().get("cost").getAsDouble());
            } catch (Exception e) {
                o.setCost(0D);
            }
            try {
                // Size defaults to 1, not 0.
                o.setSize(element.getAsJsonObject().get("size").getAsDouble());
            } catch (Exception e) {
                o.setSize(1D);
            }
            // Any value other than 1 is stored as false.
            o.setSellInEmptyWarehouse(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
            try {
                // The three unit fields share one try. If unit_name is readable but unit_id is
                // not, the name is stored and the id and shortcut are not.
                o.setUnit(element.getAsJsonObject().get("unit_name").getAsString());
                o.setUnitId(element.getAsJsonObject().get("unit_id").getAsInt());
                o.setUnitShortcut(element.getAsJsonObject().get("unit_shortcut").getAsString());
            } catch (Exception e) {}
            try {
                o.setWarehouse(element.getAsJsonObject().get("warehouse_name").getAsString());
            } catch (Exception e) {}
            try {
                o.setSupplier(element.getAsJsonObject().get("supplier_name").getAsString());
            } catch (Exception e) {}
            try {
                o.setAlertUnder(element.getAsJsonObject().get("alert_under").getAsDouble());
            } catch (Exception e) {
                o.setAlertUnder(0D);
            }
            try {
                o.setItemCode(element.getAsJsonObject().get("item_code").getAsString());
            } catch (Exception e) {}
            o.save();

            return o;
        } else {

            // relations
            try {
                firstElement.setElementCategory((ElementCategory) new Select()
                        .from(ElementCategory.class)
                        .where("cloud_id = ?", element.getAsJsonObject().get("element_category_id").getAsInt())
                        .executeSingle());
            } catch (Exception e) {
                firstElement.setElementCategory(null);
            }
            firstElement.setName(element.getAsJsonObject().get("name").getAsString());
            String s = element.getAsJsonObject().get("name").getAsString();
            String n = Normalizer.normalize(s, Normalizer.Form.NFD);
            String h = n.replaceAll("[^\\p{ASCII}]", "");
            String asciiOfName = h.toLowerCase();
            firstElement.setAscii(asciiOfName);

            // In this update branch, fields with a catch default (barcode, quantity, cost, size,
            // alert_under) are reset when absent. Unit, warehouse, supplier and item_code keep
            // their stored values.
            try {
                firstElement.setBarcode(element.getAsJsonObject().get("ean").getAsString());
            } catch (Exception e) {
                firstElement.setBarcode("");
            }
            try {
                firstElement.setQuantity(element.getAsJsonObject().get("quantity").getAsDouble());
            } catch (Exception e) {
                firstElement.setQuantity(0D);
            }
            try {
                firstElement.setCost(element.getAsJsonObject().get("cost").getAsDouble());
            } catch (Exception e) {
                firstElement.setCost(0D);
            }
            try {
                firstElement.setSize(element.getAsJsonObject().get("size").getAsDouble());
            } catch (Exception e) {
                firstElement.setSize(1D);
            }
            firstElement.setSellInEmptyWarehouse(element.getAsJsonObject().get("sell_in_empty_warehouse").getAsInt() == 1);
            try {
                firstElement.setUnit(element.getAsJsonObject().get("unit_name").getAsString());
                firstElement.setUnitId(element.getAsJsonObject().get("unit_id").getAsInt());
                firstElement.setUnitShortcut(element.getAsJsonObject().get("unit_shortcut").getAsString());
            } catch (Exception e) {}
            try {
                firstElement.setWarehouse(element.getAsJsonObject().get("warehouse_name").getAsString());
            } catch (Exception e) {}
            try {
                firstElement.setSupplier(element.getAsJsonObject().get("supplier_name").getAsString());
            } catch (Exception e) {}
            try {
                firstElement.setAlertUnder(element.getAsJsonObject().get("alert_under").getAsDouble());
            } catch (Exception e) {
                firstElement.setAlertUnder(0D);
            }
            try {
                firstElement.setItemCode(element.getAsJsonObject().get("item_code").getAsString());
            } catch (Exception e) {}
            firstElement.save();

            return firstElement;
        }
    }

    public void saveButtonsByJson(JsonArray buttons)
    {

        // Everything below shares one transaction. Any exception, including a NullPointerException
        // from a missing key or unknown item, is only reported to Sentry. setTransactionSuccessful
        // is then skipped, so endTransaction rolls back the whole batch, deletes included.
        ActiveAndroid.beginTransaction();
        try {

            // Every item_id must already match a local Items row, and every non-null tab_id a
            // local Tabs row; otherwise getId() throws and the batch rolls back. The "tab_id" key
            // must be present, because isJsonNull on a missing key throws.
            for(int i = 0; i < buttons.size(); i++){
                JsonElement btn = buttons.get(i);

                Items item = (Items) new Select()
                        .from(Items.class)
                        .where("cloud_id = ?", btn.getAsJsonObject().get("item_id").getAsLong())
                        .executeSingle();

                // A JSON null tab_id means a button without a tab, so only this item's untabbed
                // buttons are cleared.
                if (btn.getAsJsonObject().get("tab_id").isJsonNull()) {
                    new Delete()
                            .from(Buttons.class).where("tab IS NULL")
                            .where("item = ?", item.getId())
                            .execute();
                } else {
                    Tabs tab = (Tabs) new Select()
                            .from(Tabs.class)
                            .where("cloud_id = ?", btn.getAsJsonObject().get("tab_id").getAsLong())
                            .executeSingle();
                    new Delete()
                            .from(Buttons.class)
                            .where("tab = ?", tab.getId())
                            .where("item = ?", item.getId())
                            .execute();
                }
            }

            // All deletes for the batch run before any insert, so a button saved in this pass
            // can't be removed by the delete of a later entry with the same item and tab. Those
            // deletes already removed stored buttons whose item and tab match the incoming entry,
            // so they are recreated below. The update branch only runs for a cloud_id whose stored
            // item or tab differs, or for a cloud_id repeated in the array.
            for(int i = 0; i < buttons.size(); i++){

                JsonElement btn = buttons.get(i);

                // push tabs to db
                try
                {
                    Tabs tabObj = (Tabs) new Select()
                            .from(Tabs.class)
                            .where("cloud_id = ?", btn.getAsJsonObject().get("tab_id").getAsInt())
                            .executeSingle();

                    if(tabObj == null)
                    {
                        Tabs tabCreate = new Tabs();
                        tabCreate.setCloud_id(btn.getAsJsonObject().get("tab_id").getAsLong());
                        try
                        {
                            // A JSON null parent_id is stored as 0.
                            tabCreate.setParentId(btn.getAsJsonObject().get("parent_id").getAsLong());
                        } catch (UnsupportedOperationException e) {
                            tabCreate.setParentId(0L);
                        }
                        tabCreate.setName(btn.getAsJsonObject().get("tab_name").getAsString());
                        tabCreate.setOrdinal_number(btn.getAsJsonObject().get("tab_ordinal_number").getAsInt());

                        // tab_image only decides whether an image is used; the URL comes from
                        // tab_image_src. If that is null, isimage is false and any earlier image
                        // string is left in place.
                        if(!btn.getAsJsonObject().get("tab_image").isJsonNull())
                        {
                            try
                            {
                                tabCreate.setImage(pref_url_cdn + btn.getAsJsonObject().get("tab_image_src").getAsString());
                                tabCreate.setIsimage(true);
                            } catch (UnsupportedOperationException e) {
                                tabCreate.setIsimage(false);
                            }
                        } else {
                            tabCreate.setIsimage(false);
                        }

                        try
                        {
                            // Tabs take their colour from the entry's button_color; a JSON null
                            // falls back to the fixed default.
                            tabCreate.setColor(btn.getAsJsonObject().get("button_color").getAsString());
                        } catch (UnsupportedOperationException e) {
                            tabCreate.setColor("#009688");
                        }

                        tabCreate.save();

                    } else {
                        // is not null, thus we alter the object
                        tabObj.setName(btn.getAsJsonObject().get("tab_name").getAsString());
                        tabObj.setOrdinal_number(btn.getAsJsonObject().get("tab_ordinal_number").getAsInt());

                        if(!btn.getAsJsonObject().get("tab_image").isJsonNull())
                        {
                            try
                            {
                                tabObj.setImage(pref_url_cdn + btn.getAsJsonObject().get("tab_image_src").getAsString());
                                tabObj.setIsimage(true);
                            } catch (UnsupportedOperationException e) {
                                tabObj.setIsimage(false);
                            }
                        } else {
                            tabObj.setIsimage(false);
                        }

                        try
                        {
                            tabObj.setColor(btn.getAsJsonObject().get("button_color").getAsString());
                        } catch (UnsupportedOperationException e) {
                            tabObj.setColor("#009688");
                        }
                        tabObj.save();
                    }
                } catch(UnsupportedOperationException e)
                {
                }

                // VYUZIJEME KVULI VZTAHU mezi BUTTON - ITEM
                // nemame to pak pozdvojene kvuli zarekam
                // staci totiz zapsat button, ale nechceme ho tam pozdvojene
                Buttons btnsObj = (Buttons) new Select()
                        .from(Buttons.class)
                        .where("cloud_id = ?", btn.getAsJsonObject().get("id").getAsInt())
                        .executeSingle();

                if(btnsObj == null)
                {
                    Buttons b = new Buttons();

                    b.setCloud_id(btn.getAsJsonObject().get("id").getAsLong());

                    // If item_id has no local row, getItem() returns null and the ascii line below
                    // throws, rolling back the batch.
                    b.setItem((Items)
                            new Select()
                                    .from(Items.class)
                                    .where("cloud_id = ?", btn.getAsJsonObject().get("item_id").getAsLong())
                                    .executeSingle());

                    try
                    {
                        b.setTab((Tabs)
                                new Select()
                                        .from(Tabs.class)
                                        .where("cloud_id = ?", btn.getAsJsonObject().get("tab_id").getAsLong())
                                        .executeSingle());
                    } catch (UnsupportedOperationException e)
                    {
                        b.setTab(null);
                    }

                    b.setName(btn.getAsJsonObject().get("final_name").getAsString());
                    // The search text joins button name, item SKU and item name, then folds it to
                    // lowercase ASCII: "Čaj", "C1" and "Čaj zelený" give "caj c1 caj zeleny".
                    String s = btn.getAsJsonObject().get("final_name").getAsString() + " " + b.getItem().getSku() + " " + b.getItem().getName();
                    String n = Normalizer.normalize(s, Normalizer.Form.NFD);
                    String h = n.replaceAll("[^\\p{ASCII}]", "");
                    String asciiOfName = h.toLowerCase();
                    b.setAscii(asciiOfName);

                    b.setOrdinal_number(btn.getAsJsonObject().get("ordinal_number").getAsInt());

                    if(!btn.getAsJsonObject().get("image_id").isJsonNull())
                    {
                        try
                        {
                            b.setImage(pref_url_cdn + btn.getAsJsonObject().get("image_src").getAsString());
                            b.setIsimage(true);
                        } catch (UnsupportedOperationException e) {
                            b.setIsimage(false);
                        }
                    } else {
                        b.setIsimage(false);
                    }

                    try
                    {
                        b.setColor(btn.getAsJsonObject().get("button_color").getAsString());
                    } catch (UnsupportedOperationException e) {
                        b.setColor("#009688");
                    }

                    b.save();

                } else {

                    // save the editable properties
                    // do not recreate records(!!!!)
                    btnsObj.setItem((Items)
                            new Select()
                                    .from(Items.class)
                                    .where("cloud_id = ?", btn.getAsJsonObject().get("item_id").getAsLong())
                                    .executeSingle());

                    try
                    {
                        btnsObj.setTab((Tabs)
                                new Select()
                                        .from(Tabs.class)
                                        .where("cloud_id = ?", btn.getAsJsonObject().get("tab_id").getAsLong())
                                        .executeSingle());
                    } catch (UnsupportedOperationException e)
                    {
                        btnsObj.setTab(null);
                    }

                    btnsObj.setName(btn.getAsJsonObject().get("final_name").getAsString());
                    String s = btn.getAsJsonObject().get("final_name").getAsString() + " " + btnsObj.getItem().getSku() + " " + btnsObj.getItem().getName();
                    String n = Normalizer.normalize(s, Normalizer.Form.NFD);
                    String h = n.replaceAll("[^\\p{ASCII}]", "");
                    String asciiOfName = h.toLowerCase();
                    btnsObj.setAscii(asciiOfName);

                    btnsObj.setOrdinal_number(btn.getAsJsonObject().get("ordinal_number").getAsInt());

                    if(!btn.getAsJsonObject().get("image_id").isJsonNull())
                    {
                        try
                        {
                            btnsObj.setImage(pref_url_cdn + btn.getAsJsonObject().get("image_src").getAsString());
                            btnsObj.setIsimage(true);
                        } catch (UnsupportedOperationException e) {
                            btnsObj.setIsimage(false);
                        }
                    } else {
                        btnsObj.setIsimage(false);
                    }

                    try
                    {
                        btnsObj.setColor(btn.getAsJsonObject().get("button_color").getAsString());
                    } catch (UnsupportedOperationException e) {
                        btnsObj.setColor("#009688");
                    }

                    btnsObj.save();
                }
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        // Runs on both paths and commits only if setTransactionSuccessful was reached.
        ActiveAndroid.endTransaction();
    }

}
