// Stand-in for the app's backoffice (part of stubs/backoffice): sign-in and setup, device registration,
// the /sync-pos steps, items, elements, buttons, customers, loyalty cards, coupons, company look-up,
// printers and labels. Answers have the shapes this app's readers expect (Base.save*ByJson, LoginActivity, Intro...).

import com.google.gson.*;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.List;

/**
 * Adds its endpoints to the shared route list when register is called. Most handlers read and
 * change the arrays of the channel that matches the request token, editing them in place. Output
 * shapes come from helpers such as itemOut, customerOut and buttonOut, which pick fixed keys so
 * that absent ones come back as JSON null. Sync lists are split into pages by page, whose default
 * size is the db's page_size, or 25 when that key is absent.
 */
public class Catalog extends Backoffice {
    static final String[] ITEM_KEYS = {"id", "activated", "name", "name_for_printer", "ean_code", "sku", "item_id", "plu", "description",
            "discountable", "discount", "discount_in_amount", "element_id", "price", "quantity", "sell_in_empty_warehouse", "printer_id",
            "liability_tender_id", "tax_id", "tax_takeaway_id", "unit_shortcut", "size", "measure_text", "product_type", "modifier",
            "is_custom_compose", "parent_id", "category_name", "supplier_name", "weigh"};
    static final Set<String> LONG_PREFS = new HashSet<>(Arrays.asList("pref_invoice_id", "pref_currency_mode", "pref_check_cat_default",
            "pref_limit_on_receipt", "pref_timer_done_transaction_autoclick", "pref_print_sleep_time"));

    static void register() {
        open("GET", "/ping", r -> ok(obj("time", now())));
        open("GET", "/ares/{ic}", r -> {
            JsonObject c = find(arr(db, "companies"), "ic", r.p(1).trim());
            return c == null ? err(1, "IČ " + r.p(1) + " nebylo v registru nalezeno") : ok(pick(c, "ic", "company", "street", "city", "postcode", "dic"));
        });
        open("POST", "/setup/checkemail", r -> account(s(r.body, "user_email")) == null ? err(1, "Neznámý e-mail") : ok());
        open("POST", "/setup/login", Catalog::login);
        open("POST", "/setup", Catalog::registration);
        open("POST", "/setup/forgetpass", r -> {
            JsonObject a = account(s(r.body, "user_email"));
            if (a == null) return err(1, "Neznámý e-mail");
            arr(db, "mails").add(obj("to", s(a, "email"), "subject", "Obnovení hesla", "time", now()));
            return ok();
        });
        open("POST", "/setup/newsalespoint", Catalog::newSalesPoint);
        on("GET", "/sales-channel/{id}/register-categories", r -> !r.p(1).equals(s(r.ch, "id"))
                ? err(1, "Prodejní kanál nepatří k tokenu") : ok(arr(r.ch, "register_categories")));
        on("POST", "/setup/device", Catalog::registerDevice);
        open("POST", "/setup/quick-login-v2", Catalog::quickLogin);

        on("POST", "/sync-pos/settings", Catalog::settings);
        on("GET", "/sync-pos/elements", r -> page(r, arr(r.ch, "elements")));
        on("GET", "/sync-pos/items", r -> page(r, map(list(r.ch, "items"), Catalog::itemOut)));
        on("GET", "/sync-pos/item-dependents", r -> page(r, arr(r.ch, "item_dependents")));
        on("GET", "/sync-pos/modifiers", r -> page(r, arr(r.ch, "modifiers"), Integer.MAX_VALUE));
        on("GET", "/sync-pos/customers", r -> page(r, map(list(r.ch, "customers"), c -> customerOut(r.ch, c))));
        on("GET", "/sync-pos/buttons", r -> page(r, map(list(r.ch, "buttons"), b -> buttonOut(r.ch, b))));
        on("GET", "/sync-pos/orders", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject o : list(r.ch, "orders"))
                if (Arrays.asList("2", "6", "7").contains(s(o.getAsJsonObject("order"), "status_id"))) a.add(Sales.orderOut(r.ch, o));
            return page(r, a, Integer.MAX_VALUE);
        });
        on("POST", "/sync-pos/finish", r -> {
            JsonObject dv = device(r);
            if (dv != null) { dv.addProperty("last_sync", now()); dv.add("last_sync_duration", json(s(r.body, "duration"))); }
            return ok();
        });
        on("GET", "/topos/items", r -> ok(obj("items", map(list(r.ch, "items"), Catalog::itemOut), "items_dependents", arr(r.ch, "item_dependents"))));

        on("GET", "/item/{id}", r -> {
            JsonObject it = byId(arr(r.ch, "items"), r.p(1));
            return it == null ? err(1, "Položka nenalezena") : ok(itemOut(it));
        });
        on("GET", "/item/{id}/element", r -> {
            JsonObject it = byId(arr(r.ch, "items"), r.p(1));
            JsonObject el = it == null ? null : byId(arr(r.ch, "elements"), s(it, "element_id"));
            return el == null ? err(1, "Položka nemá skladovou kartu") : ok(el);
        });
        on("GET", "/item/{id}/buttons", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject b : list(r.ch, "buttons")) if (r.p(1).equals(s(b, "item_id"))) a.add(buttonOut(r.ch, b));
            return ok(a);
        });
        on("GET", "/item/{id}/recipe", r -> {
            JsonObject it = byId(arr(r.ch, "items"), r.p(1));
            if (it == null) return err(1, "Položka nenalezena");
            JsonArray a = new JsonArray();
            for (JsonObject e : list(it, "recipe")) {
                JsonObject el = byId(arr(r.ch, "elements"), s(e, "element_id"));
                a.add(obj("element_id", e.get("element_id"), "quantity", e.get("quantity"), "name", el == null ? null : el.get("name"), "cost", el == null ? null : el.get("cost")));
            }
            return ok(a);
        });
        on("GET", "/item/barcode/{code}", r -> {
            JsonObject it = find(arr(r.ch, "items"), "ean_code", r.p(1));
            return it == null ? err(1, "Čárový kód nenalezen") : ok(itemOut(it));
        });
        on("GET", "/barcode/{code}", r -> {
            JsonObject it = find(arr(r.ch, "items"), "ean_code", r.p(1));
            if (it != null) return ok(obj("items", map(List.of(it), Catalog::itemOut)));
            JsonObject c = find(arr(r.ch, "customers"), "barcode", r.p(1));
            if (c != null) return ok(obj("customers", map(List.of(c), x -> customerOut(r.ch, x))));
            return err(1, "Čárový kód nenalezen");
        });
        on("GET", "/element/{id}", r -> {
            JsonObject el = byId(arr(r.ch, "elements"), r.p(1));
            return el == null ? err(1, "Skladová karta nenalezena") : ok(el);
        });
        on("POST", "/items", r -> saveItem(r, null));
        on("PUT", "/items/{id}", r -> {
            JsonObject it = byId(arr(r.ch, "items"), r.p(1));
            return it == null ? err(1, "Položka nenalezena") : saveItem(r, it);
        });
        on("DELETE", "/items/{id}", r -> {
            JsonObject it = byId(arr(r.ch, "items"), r.p(1));
            if (it == null) return err(1, "Položka nenalezena");
            arr(r.ch, "items").remove(it);
            for (String k : new String[]{"buttons", "item_dependents"})
                for (JsonObject b : list(r.ch, k)) if (r.p(1).equals(s(b, "item_id")) || r.p(1).equals(s(b, "dependent_item_id"))) arr(r.ch, k).remove(b);
            return ok();
        });
        on("GET", "/template/v2pro/{code}/{id}", Catalog::label);

        on("POST", "/customers", Catalog::createCustomer);
        on("GET", "/customers/{id}", r -> {
            JsonObject c = byId(arr(r.ch, "customers"), r.p(1));
            return c == null ? err(1, "Zákazník nenalezen") : ok(customerOut(r.ch, c));
        });
        on("GET", "/loyalty/{code}", r -> {
            JsonObject card = find(arr(r.ch, "loyalty_cards"), "uniq", r.p(1));
            return card == null ? err(1, "Neznámá věrnostní karta") : ok(cardOut(r.ch, card));
        });
        on("GET", "/loyalty/customer/{id}", r -> {
            if (byId(arr(r.ch, "customers"), r.p(1)) == null) return err(1, "Zákazník nenalezen");
            JsonObject card = find(arr(r.ch, "loyalty_cards"), "customer_id", r.p(1));
            return card == null ? err(1, "Zákazník nemá věrnostní kartu") : ok(cardOut(r.ch, card));
        });
        on("POST", "/android/json/33/getCouponLoyaltyOffNextPurchase", r -> {
            JsonObject c = find(arr(r.ch, "coupons"), "barcode", s(r.body, "barcode"));
            if (c == null || c.get("used").getAsBoolean()) return obj("success", 0, "message", c == null ? "Neznámý kupon" : "Kupon již byl použit");
            c.addProperty("used", true);
            c.addProperty("used_at", now());
            return obj("success", 1, "id", c.get("id"), "name", c.get("name"), "amount", c.get("amount"));
        });
        on("GET", "/tables/categories", r -> ok(arr(r.ch, "table_categories")));
        on("POST", "/printer", r -> {
            JsonObject p = l(r.body, "cloud_id", 0) > 0 ? byId(arr(r.ch, "printers"), s(r.body, "cloud_id")) : null;
            if (p == null) { p = obj("id", nextId(), "jobs", new JsonArray(), "device", r.dev); arr(r.ch, "printers").add(p); }
            for (Map.Entry<String, JsonElement> f : r.body.entrySet()) if (!f.getKey().equals("cloud_id")) p.add(f.getKey(), f.getValue());
            return obj("err", 0, "msg", "", "id", p.get("id"));
        });
        on("DELETE", "/printer/{id}", r -> arr(r.ch, "printers").remove(byId(arr(r.ch, "printers"), r.p(1))) ? ok() : err(1, "Tiskárna nenalezena"));
    }

    static JsonArray map(List<JsonObject> in, java.util.function.Function<JsonObject, JsonObject> f) {
        JsonArray a = new JsonArray();
        for (JsonObject o : in) a.add(f.apply(o));
        return a;
    }

    /** One page of a sync list: data, page (from 1), pages, total. */
    static JsonObject page(Backoffice.Req r, JsonArray all) { return page(r, all, (int) l(db, "page_size", 25)); }

    static JsonObject page(Backoffice.Req r, JsonArray all, int size) {
        int pg = Math.max(1, r.qi("page", 1)), pages = Math.max(1, (int) ((all.size() + (long) size - 1) / size));
        JsonArray a = new JsonArray();
        for (long i = (pg - 1L) * size; i < Math.min(all.size(), (long) pg * size); i++) a.add(all.get((int) i));
        JsonObject o = ok(a);
        o.addProperty("page", pg);
        o.addProperty("pages", pages);
        o.addProperty("total", all.size());
        return o;
    }

    static JsonObject account(String email) {
        return email == null ? null : find(arr(db, "accounts"), "email", email.trim().toLowerCase());
    }

    static JsonObject login(Backoffice.Req r) {
        JsonObject a;
        if (r.body.has("auth_token")) {
            JsonObject c = channelByToken(s(r.body, "auth_token"));
            if (c == null || !s(c, "id").equals(s(r.body, "sales_channel_id"))) return err(1, "Neplatný token prodejního kanálu");
            a = byId(arr(db, "accounts"), s(c, "user_id"));
        } else {
            a = account(s(r.body, "user_email"));
            if (a == null) return err(1, "Neznámý e-mail");
            if (!r.body.has("google_id") && !s(a, "password").equals(s(r.body, "user_pass"))) return err(1, "Špatné heslo");
            if (a.get("employee").getAsBoolean()) return err(2, "Účet patří zaměstnanci");
        }
        JsonArray chs = new JsonArray();
        for (JsonObject c : list(db, "channels")) if (s(c, "user_id").equals(s(a, "id"))) chs.add(pick(c, "id", "name", "token"));
        JsonObject o = ok();
        o.add("id", a.get("id"));
        o.add("sales_channels", chs);
        return o;
    }

    static JsonObject registration(Backoffice.Req r) {
        String email = s(r.body, "user_email", "").trim().toLowerCase(), pass = s(r.body, "user_pass", "");
        if (account(email) != null) return err(1, "E-mail je již registrován");
        if (!email.contains("@") || pass.length() < 6) return err(1, "Neplatný e-mail nebo heslo");
        JsonObject a = obj("id", nextId(), "email", email, "password", pass, "employee", false);
        arr(db, "accounts").add(a);
        return obj("err", 0, "msg", "", "id", a.get("id"));
    }

    /** Wizard answer (Intro): a new channel from seed's "new_channel" template, with the chosen taxes and payments. */
    static JsonObject newSalesPoint(Backoffice.Req r) {
        if (byId(arr(db, "accounts"), s(r.body, "user_id")) == null) return err(1, "Neznámý uživatel");
        if (empty(s(r.body, "sales_channel_name"))) return err(1, "Chybí název prodejního místa");
        JsonObject c = objOf(db, "new_channel").deepCopy();
        long id = nextId();
        c.addProperty("id", id);
        c.add("user_id", r.body.get("user_id"));
        c.add("name", r.body.get("sales_channel_name"));
        c.addProperty("token", newToken("c", id));
        c.add("store", pick(r.body, "store_name", "operator", "street", "city", "postcode", "ico", "dic"));
        objOf(c, "settings").addProperty("pref_vat_payer", l(r.body, "taxable", 1) == 1);
        int t = 0;
        for (String rate : objOf(r.body, "taxes").keySet())
            arr(c, "taxes").add(obj("id", ++t, "name", rate + " %", "tax", Double.parseDouble(rate), "used", 1, "default_tax", t == 1 ? 1 : 0));
        JsonObject names = objOf(c, "payment_catalogue");
        for (String pid : objOf(r.body, "payments").keySet()) {
            JsonObject p = names.has(pid) ? names.getAsJsonObject(pid).deepCopy() : obj("name", "Platba " + pid, "cash_tender", 0);
            p.addProperty("id", Long.parseLong(pid));
            arr(c, "payment_options").add(p);
        }
        c.remove("payment_catalogue");
        arr(db, "channels").add(c);
        return obj("err", 0, "msg", "", "id", id, "token", c.get("token"));
    }

    static JsonObject upsertDevice(Backoffice.Req r, JsonObject c) {
        String devId = s(r.body, "device_id", r.dev);
        JsonObject dv = find(arr(c, "devices"), "device_id", devId);
        if (dv == null) { dv = obj("id", nextId(), "device_id", devId, "registered", now()); arr(c, "devices").add(dv); }
        dv.add("manufacturer", json(s(r.body, "manufacturer")));
        dv.add("model", json(s(r.body, "model")));
        if (r.body.has("category_id")) dv.add("category_id", r.body.get("category_id"));
        if (!dv.has("category_id")) dv.addProperty("category_id", 0);
        if (!dv.has("token")) dv.addProperty("token", newToken("d", s(dv, "id")));
        return dv;
    }

    static JsonObject registerDevice(Backoffice.Req r) {
        if (!s(r.ch, "id").equals(s(r.body, "sales_channel_id"))) return err(1, "Prodejní kanál nepatří k tokenu");
        if (l(r.body, "category_id", 0) != 0 && byId(arr(r.ch, "register_categories"), s(r.body, "category_id")) == null)
            return err(1, "Neznámá kategorie pokladny");
        JsonObject dv = upsertDevice(r, r.ch);
        JsonObject o = ok(pick(dv, "id", "category_id", "device_id", "token"));
        o.add("sales_channel", pick(r.ch, "id", "name", "user_id"));
        return o;
    }

    static JsonObject quickLogin(Backoffice.Req r) {
        JsonObject c = null;
        for (JsonObject ch : list(db, "channels"))
            if ((r.body.has("code") && s(r.body, "code").equals(s(ch, "quick_code"))) || (r.body.has("qr_token") && s(r.body, "qr_token").equals(s(ch, "qr_token")))) c = ch;
        if (c == null) return err(1, "Neplatný kód");
        JsonObject dv = upsertDevice(r, c);
        JsonObject o = ok(pick(dv, "id", "category_id", "device_id", "token"));
        o.add("token", dv.get("token"));
        o.add("sales_channel_id", c.get("id"));
        o.add("sales_channel", pick(c, "id", "name", "user_id"));
        return o;
    }

    /** /sync-pos/settings: keeps the device's report (printers, hardware), answers the channel's settings and lists. */
    static JsonObject settings(Backoffice.Req r) {
        JsonObject c = r.ch, dv = device(r);
        if (dv != null) dv.add("hardware", r.body);
        if (r.body.has("printers")) {
            for (JsonElement e : JsonParser.parseString(s(r.body, "printers")).getAsJsonArray()) {
                JsonObject p = JsonParser.parseString(e.getAsString()).getAsJsonObject();
                JsonObject old = null;
                for (JsonObject q : list(c, "printers"))
                    if (Objects.equals(r.dev, s(q, "device")) && Objects.equals(s(q, "printer_name"), s(p, "printer_name")) && Objects.equals(s(q, "mac_adress"), s(p, "mac_adress"))) old = q;
                if (old == null) { old = obj("id", nextId(), "jobs", new JsonArray(), "device", r.dev); arr(c, "printers").add(old); }
                for (Map.Entry<String, JsonElement> f : p.entrySet()) if (!f.getKey().equals("cloud_id")) old.add(f.getKey(), f.getValue());
            }
        }
        JsonObject counters = objOf(c, "counters");
        if (l(r.body, "last_invoice_id", 0) > l(counters, "invoice", 0)) counters.add("invoice", r.body.get("last_invoice_id"));

        JsonObject prefs = objOf(c, "settings").deepCopy(), store = objOf(c, "store");
        prefs.add("pref_sales_channel_id", c.get("id"));
        prefs.add("pref_sales_channel_name", c.get("name"));
        prefs.addProperty("pref_invoice_id", l(counters, "invoice", 0));
        for (String[] k : new String[][]{{"name", "store_name"}, {"operator", "operator"}, {"street", "street"}, {"city", "city"}, {"postcode", "postcode"},
                {"ic", "ico"}, {"dic", "dic"}, {"telephone", "telephone"}, {"email", "email"}, {"website", "website"}})
            if (store.has(k[1])) prefs.add("pref_ticket_" + k[0], store.get(k[1]));
        JsonArray typed = new JsonArray();
        for (Map.Entry<String, JsonElement> e : prefs.entrySet()) {
            JsonElement v = e.getValue();
            String type = v.isJsonNull() ? "string" : !v.isJsonPrimitive() ? "string" : v.getAsJsonPrimitive().isBoolean() ? "boolean"
                    : v.getAsJsonPrimitive().isString() ? "string" : LONG_PREFS.contains(e.getKey()) ? "long" : "int";
            typed.add(obj("key", e.getKey(), "type", type, "value", v.isJsonPrimitive() || v.isJsonNull() ? v : json(v.toString())));
        }
        JsonArray taxes = new JsonArray();
        for (JsonObject t : list(c, "taxes")) {
            JsonObject x = t.deepCopy();
            double rate = d(t, "tax", 0);
            x.addProperty("coeficient", Math.round(rate / (100 + rate) * 10000) / 10000.0);
            taxes.add(x);
        }
        JsonArray printers = new JsonArray(), programs = new JsonArray();
        for (JsonObject p : list(c, "printers")) { JsonObject x = p.deepCopy(); x.remove("jobs"); printers.add(x); }
        for (JsonObject p : list(c, "loyalty_programs")) programs.add(programOut(p));
        JsonObject cat = dv == null ? null : byId(arr(c, "register_categories"), s(dv, "category_id"));
        JsonObject data = obj("settings", typed, "sales_channel", pick(c, "id", "name", "user_id"),
                "register", dv == null ? null : obj("id", dv.get("id"), "category_id", dv.get("category_id"), "category_name", cat == null ? null : cat.get("name")),
                "taxes", taxes, "printers", printers, "loyalty_programs", programs, "customer_display", objOf(c, "customer_display"));
        for (String k : new String[]{"exchange_rates", "payment_options", "employees", "element_categories", "table_categories", "tables",
                "floor_plans", "discounts", "transport_options"}) data.add(k, arr(c, k));
        return ok(data);
    }

    static JsonObject itemOut(JsonObject it) { return pick(it, ITEM_KEYS); }

    static JsonObject buttonOut(JsonObject c, JsonObject b) {
        JsonObject tab = byId(arr(c, "tabs"), s(b, "tab_id"));
        JsonObject o = obj("id", b.get("id"), "item_id", b.get("item_id"), "tab_id", b.get("tab_id"), "final_name", b.get("name"),
                "ordinal_number", b.get("ordinal_number"), "button_color", b.get("color"),
                "image_id", empty(s(b, "image_src")) ? null : b.get("id"), "image_src", b.get("image_src"));
        o.add("parent_id", tab == null ? JsonNull.INSTANCE : tab.get("parent_id"));
        o.add("tab_name", tab == null ? JsonNull.INSTANCE : tab.get("name"));
        o.add("tab_ordinal_number", tab == null ? JsonNull.INSTANCE : tab.get("ordinal_number"));
        o.add("tab_image", tab == null || empty(s(tab, "image_src")) ? JsonNull.INSTANCE : tab.get("id"));
        o.add("tab_image_src", tab == null ? JsonNull.INSTANCE : tab.get("image_src"));
        o.add("tab_color", tab == null ? JsonNull.INSTANCE : tab.get("color"));
        return o;
    }

    static String address(JsonObject c, String p) {
        StringBuilder sb = new StringBuilder();
        for (String k : new String[]{"street", "postcode", "city"})
            if (!empty(s(c, p + k))) sb.append(sb.length() > 0 ? (k.equals("city") ? " " : ", ") : "").append(s(c, p + k));
        return sb.toString();
    }

    static JsonObject customerOut(JsonObject ch, JsonObject c) {
        JsonObject o = pick(c, "id", "invoice_name", "invoice_email", "customer_discount", "credit", "barcode", "note", "ic", "dic",
                "invoice_street", "invoice_city", "invoice_postcode", "delivery_name", "delivery_street", "delivery_city", "delivery_postcode",
                "delivery_telephone", "delivery_email");
        o.addProperty("image_src", s(c, "image_src", ""));
        o.addProperty("contact", s(c, "delivery_telephone", ""));
        o.addProperty("delivery_address", address(c, "delivery_"));
        o.addProperty("billing_address", address(c, "invoice_"));
        JsonObject card = find(arr(ch, "loyalty_cards"), "customer_id", s(c, "id"));
        o.add("loyalty_card", card == null ? JsonNull.INSTANCE : card.get("uniq"));
        return o;
    }

    static JsonObject programOut(JsonObject p) {
        JsonObject o = p.deepCopy();
        JsonArray items = new JsonArray();
        for (JsonElement id : arr(p, "item_ids")) items.add(obj("item_id", id));
        o.remove("item_ids");
        o.add("items", items);
        return o;
    }

    static JsonObject cardOut(JsonObject ch, JsonObject card) {
        JsonObject o = card.deepCopy(), p = byId(arr(ch, "loyalty_programs"), s(card, "program_id")), c = byId(arr(ch, "customers"), s(card, "customer_id"));
        o.add("program", p == null ? JsonNull.INSTANCE : programOut(p));
        o.add("customer", c == null ? JsonNull.INSTANCE : customerOut(ch, c));
        return o;
    }

    static Object saveItem(Backoffice.Req r, JsonObject it) {
        JsonObject b = r.body;
        String name = s(b, "name", it == null ? null : s(it, "name")), ean = s(b, "ean_code");
        if (empty(name)) return err(1, "Název položky je povinný");
        if (!empty(ean)) for (JsonObject o : list(r.ch, "items"))
            if (ean.equalsIgnoreCase(s(o, "ean_code")) && o != it) return err(1, "Čárový kód už má položka " + s(o, "name"));
        if (l(b, "tax_id", 0) != 0 && byId(arr(r.ch, "taxes"), s(b, "tax_id")) == null) return err(1, "Neznámá sazba DPH");
        if (b.has("price") && !empty(s(b, "price")) && Double.isNaN(d(b, "price", Double.NaN))) return err(1, "Neplatná cena");
        if (it == null) {
            it = new JsonObject();
            for (String k : ITEM_KEYS) it.add(k, JsonNull.INSTANCE);
            it.addProperty("id", nextId());
            for (String k : new String[]{"activated", "discountable", "sell_in_empty_warehouse"}) it.addProperty(k, 1);
            for (String k : new String[]{"discount", "discount_in_amount", "printer_id", "liability_tender_id", "modifier", "is_custom_compose", "weigh"}) it.addProperty(k, 0);
            it.addProperty("product_type", "Product");
            it.addProperty("size", 1);
            it.addProperty("unit_shortcut", "ks");
            arr(r.ch, "items").add(it);
        }
        it.addProperty("name", name);
        if (b.has("ean_code")) it.add("ean_code", json(empty(ean) ? null : ean));
        if (b.has("price")) it.add("price", json(empty(s(b, "price")) ? null : d(b, "price", 0)));
        if (b.has("size")) it.add("size", json(d(b, "size", 1)));
        if (b.has("item_id")) { it.add("item_id", b.get("item_id")); it.add("sku", b.get("item_id")); }
        if (b.has("tax_id")) { it.add("tax_id", json(l(b, "tax_id", 0) == 0 ? null : l(b, "tax_id", 0))); if (it.get("tax_takeaway_id").isJsonNull()) it.add("tax_takeaway_id", it.get("tax_id")); }
        if (b.has("unit_name")) it.add("unit_shortcut", b.get("unit_name"));
        if (b.has("weigh")) it.addProperty("weigh", "true".equals(s(b, "weigh")) || "1".equals(s(b, "weigh")) ? 1 : 0);
        for (String k : new String[]{"is_custom_compose", "activated"}) if (b.has(k)) it.addProperty(k, l(b, k, 0));
        if (b.has("recipe")) it.add("recipe", b.get("recipe"));
        if (it.get("name_for_printer").isJsonNull()) it.addProperty("name_for_printer", name);
        JsonObject o = ok(itemOut(it));
        o.add("id", it.get("id"));
        return o;
    }

    static Object createCustomer(Backoffice.Req r) {
        JsonObject b = r.body;
        if (empty(s(b, "invoice_name"))) return err(1, "Jméno zákazníka je povinné");
        if (!empty(s(b, "barcode")) && find(arr(r.ch, "customers"), "barcode", s(b, "barcode")) != null) return err(1, "Čárový kód už má jiný zákazník");
        JsonObject c = b.deepCopy();
        c.addProperty("id", nextId());
        c.add("customer_discount", json(empty(s(b, "customer_discount")) ? null : l(b, "customer_discount", 0)));
        c.addProperty("credit", 0);
        c.addProperty("image_src", "");
        if (!c.has("delivery_email")) c.add("delivery_email", json(s(b, "invoice_email")));
        arr(r.ch, "customers").add(c);
        return ok(customerOut(r.ch, c));
    }

    /** Label bitmap for a label printer: item name, price and code drawn from the stored item. */
    static Object label(Backoffice.Req r) throws Exception {
        JsonObject it = byId(arr(r.ch, "items"), r.p(2));
        if (it == null) return new Raw(404, "application/json", GSON.toJson(err(1, "Položka nenalezena")).getBytes());
        BufferedImage img = new BufferedImage(400, 240, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 240);
        g.setColor(Color.BLACK);
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
            g.drawString(s(it, "name"), 20, 50);
            g.drawString(s(it, "price", "") + " Kč  (" + r.p(1) + ")", 20, 100);
            g.drawString(s(it, "ean_code", s(it, "id")), 20, 200);
        } catch (Throwable noFonts) {
            System.out.println("label without text: " + noFonts);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Raw(200, "image/png", out.toByteArray());
    }
}
