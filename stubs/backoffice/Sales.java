// Stand-in for the app's backoffice (part of stubs/backoffice): order upload and read-back, invoice and
// kitchen/bar numbers, EET, e-mailed receipts, cloud printing, shifts, clock-in/out, pay-ins/pay-outs, tips,
// the sales report computed from stored orders, warehouse documents, POS events, push registration, remote commands.

import com.google.gson.*;

import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;

public class Sales extends Backoffice {
    static final String[] PAY_TEXT = {"batch_number", "transaction_id", "terminal_id", "card_type", "card_number", "aid_identifier",
            "authorization_code", "presentation_mode", "sequence_number", "merchant_id", "transaction_type", "request", "response",
            "status_code", "print_text", "receipt_number"};

    static void register() {
        on("POST", "/v2/orders", Sales::createOrder);
        on("GET", "/orders/{id}", r -> {
            JsonObject o = byId(arr(r.ch, "orders"), r.p(1));
            return o == null ? err(1, "Objednávka nenalezena") : ok(orderOut(r.ch, o));
        });
        on("POST", "/orders/filtered", Sales::filtered);
        on("GET", "/orders/invoiceid/next", r -> {
            JsonObject c = objOf(r.ch, "counters"), st = objOf(r.ch, "settings");
            long n = l(c, "invoice", 0) + 1;
            c.addProperty("invoice", n);
            return ok(s(st, "pref_prefix_invoice_id", "") + n + s(st, "pref_subfix_invoice_id", ""));
        });
        on("POST", "/orders/orderidkitchen/next", r -> ticket(r, "kitchen"));
        on("POST", "/orders/orderidbar/next", r -> ticket(r, "bar"));
        on("POST", "/etrzby", Sales::eet);
        on("POST", "/eetdata", r -> { objOf(r.ch, "settings").add("pref_eet_data", r.body); return ok(); });
        on("POST", "/mail/receipt", r -> {
            JsonObject o = byId(arr(r.ch, "orders"), s(r.body, "id"));
            if (o == null) return err(1, "Účtenka není v backoffice");
            if (!s(r.body, "email", "").contains("@")) return err(1, "Neplatný e-mail");
            JsonObject ord = o.getAsJsonObject("order");
            // The receipt is only recorded in the mails list; no e-mail is sent.
            arr(db, "mails").add(obj("to", s(r.body, "email"), "subject", "Účtenka " + s(ord, "invoice_id", ""), "order_id", o.get("id"),
                    "total", d(ord, "total_accepted", 0), "time", now()));
            return ok();
        });
        on("GET", "/printer/{printer_id}/print/receipt/{order_id}", r -> {
            JsonObject p = byId(arr(r.ch, "printers"), r.p(1)), o = byId(arr(r.ch, "orders"), r.p(2));
            if (p == null || o == null) return err(1, p == null ? "Tiskárna nenalezena" : "Objednávka nenalezena");
            // The print job is only appended to the printer's jobs list; nothing is printed.
            arr(p, "jobs").add(obj("order_id", o.get("id"), "invoice_id", o.getAsJsonObject("order").get("invoice_id"), "time", now()));
            return ok();
        });

        on("POST", "/shift", r -> {
            if (Double.isNaN(d(r.body, "amount", Double.NaN))) return err(1, "Neplatná částka");
            // A till without a local shift (a new install, cleared data) opens one: the register's shift still open
            // here ends as the new one starts.
            JsonObject stale = openShift(r);
            if (stale != null) stale.addProperty("end_time", s(r.body, "time", now()));
            JsonObject dv = device(r), sh = obj("id", nextId(), "register", r.dev, "register_id", dv == null ? null : dv.get("id"),
                    "start", d(r.body, "amount", 0), "start_time", s(r.body, "time", now()), "start_employee_id", r.body.get("employee_id"),
                    "end", null, "end_time", null, "end_employee_id", null);
            arr(r.ch, "shifts").add(sh);
            return obj("err", 0, "msg", "", "id", sh.get("id"));
        });
        on("POST", "/shift/end", r -> {
            JsonObject sh = openShift(r);
            if (sh == null) return err(1, "Na této pokladně není otevřená směna");
            sh.addProperty("end", d(r.body, "amount", 0));
            sh.addProperty("end_time", s(r.body, "time", now()));
            sh.add("end_employee_id", json(r.body.get("employee_id")));
            return obj("err", 0, "msg", "", "id", sh.get("id"));
        });
        on("POST", "/shift/from_pos", r -> {
            JsonObject sh = l(r.body, "id", 0) > 0 ? byId(arr(r.ch, "shifts"), s(r.body, "id")) : null;
            if (sh == null) {
                JsonObject dv = device(r);
                sh = obj("id", nextId(), "register", r.dev, "register_id", dv == null ? null : dv.get("id"));
                arr(r.ch, "shifts").add(sh);
            }
            for (String k : new String[]{"start_time", "start", "end_time", "end", "start_employee_id", "end_employee_id"})
                if (r.body.has(k)) sh.add(k, r.body.get(k));
            return obj("err", 0, "msg", "", "id", sh.get("id"));
        });
        on("GET", "/shift/last", r -> {
            JsonObject last = null;
            for (JsonObject sh : list(r.ch, "shifts")) if (Objects.equals(r.dev, s(sh, "register"))) last = sh;
            return last == null ? err(1, "Žádná směna") : ok(last);
        });
        on("GET", "/shift/clockin/{id}", r -> clock(r, true));
        on("GET", "/shift/clockout/{id}", r -> clock(r, false));
        on("POST", "/payinspayouts", Sales::payin);
        on("GET", "/tip/{id}", r -> ok(obj("amount", round2(tips(r.ch, r.p(1))))));
        on("POST", "/v3/register/report", Sales::report);
        on("POST", "/qrplatba/create", Sales::qrCreate);
        on("GET", "/qrplatba/check/{variable}", r -> {
            JsonObject q = find(arr(r.ch, "qr_payments"), "variable", r.p(1));
            if (q == null) return err(1, "Neznámý variabilní symbol");
            double got = 0;
            // Whether the QR payment is paid is judged only from transfers already stored in
            // bank_transfers; no bank is queried.
            for (JsonObject t : list(r.ch, "bank_transfers")) if (r.p(1).equals(s(t, "variable"))) got += d(t, "amount", 0);
            return ok(obj("variable", q.get("variable"), "received", round2(got), "paid", got + 0.005 >= d(q, "amount", 0)));
        });
        on("POST", "/warehouse/work", Sales::warehouse);

        on("POST", "/pos/events", r -> {
            JsonArray in = r.body.has("events") ? r.body.getAsJsonArray("events") : new JsonArray();
            if (!r.body.has("events")) in.add(r.body);
            JsonArray ids = new JsonArray();
            for (JsonElement e : in) {
                JsonObject ev = e.getAsJsonObject().deepCopy();
                ev.addProperty("id", nextId());
                ev.addProperty("register", r.dev);
                ev.addProperty("received", now());
                arr(r.ch, "events").add(ev);
                ids.add(ev.get("id"));
            }
            return ok(obj("received", ids.size(), "ids", ids));
        });
        on("POST", "/register/pushy", r -> pushToken(r, "pushy"));
        on("POST", "/register/googletoken", r -> pushToken(r, "token"));
        on("GET", "/rdm/commands", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject c : list(r.ch, "rdm_commands"))
                if ((c.get("register").isJsonNull() || Objects.equals(r.dev, s(c, "register"))) && !objOf(c, "acks").has(String.valueOf(r.dev)))
                    a.add(pick(c, "id", "command_type", "payload", "created_at"));
            return ok(a);
        });
        on("POST", "/rdm/commands/{id}/ack", r -> {
            JsonObject c = byId(arr(r.ch, "rdm_commands"), r.p(1));
            if (c == null) return err(1, "Neznámý příkaz");
            JsonObject ack = r.body.deepCopy();
            ack.addProperty("time", now());
            objOf(c, "acks").add(String.valueOf(r.dev), ack);
            return ok();
        });
        on("POST", "/rdm/status", r -> {
            JsonObject dv = device(r);
            if (dv == null) return err(1, "Neznámá pokladna");
            dv.add("status", r.body);
            dv.addProperty("status_time", now());
            return ok();
        });
        on("POST", "/rdm/logs", r -> { arr(r.ch, "logs").add(obj("register", r.dev, "time", now(), "body", r.body)); return ok(); });
        open("POST", "/sendlog", r -> { arr(db, "logs").add(obj("time", now(), "body", r.body)); return ok(); });
    }

    static Object pushToken(Backoffice.Req r, String key) {
        JsonObject dv = device(r);
        if (dv == null) return err(1, "Neznámá pokladna");
        dv.add(key.equals("token") ? "google_token" : "pushy", json(s(objOf(r.body, "register"), key)));
        return ok();
    }

    /** A QR Platba (SPD) for the shop's account with a new variable symbol; paid once transfers with it cover the amount. */
    static Object qrCreate(Backoffice.Req r) {
        String iban = s(objOf(r.ch, "store"), "iban");
        double amount = d(r.body, "amount", 0);
        if (empty(iban)) return err(1, "Účet provozovny není nastaven");
        if (!(amount > 0)) return err(1, "Neplatná částka");
        long vs = nextId();
        arr(r.ch, "qr_payments").add(obj("variable", vs, "amount", amount, "currency", s(r.body, "currency", "CZK"),
                "order_uuid", s(r.body, "order_uuid"), "payment_id", r.body.get("payment_id"), "register", r.dev, "time", now()));
        return ok(obj("variable", vs, "qr", "SPD*1.0*ACC:" + iban + "*AM:" + String.format(Locale.US, "%.2f", amount) + "*CC:"
                + s(r.body, "currency", "CZK") + "*X-VS:" + vs));
    }

    static JsonObject openShift(Backoffice.Req r) {
        for (JsonObject sh : list(r.ch, "shifts"))
            if (Objects.equals(r.dev, s(sh, "register")) && empty(s(sh, "end_time"))) return sh;
        return null;
    }

    static Object ticket(Backoffice.Req r, String kind) {
        JsonObject c = objOf(r.ch, "counters");
        long n = Math.max(l(c, kind, 0), l(r.body, "last_pos_id", 0)) + 1;
        c.addProperty(kind, n);
        return ok(n);
    }

    /** Order lines with the nested dependent lines after their parent. */
    static List<JsonObject> lines(JsonObject stored) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject it : list(stored, "items")) { out.add(it); out.addAll(list(it, "dependent_item")); }
        return out;
    }

    static Object createOrder(Backoffice.Req r) {
        JsonObject b = r.body, o = b.has("order") && b.get("order").isJsonObject() ? b.getAsJsonObject("order") : null;
        if (o == null || empty(s(o, "uuid")) || !o.has("status_id")) return err(1, "Neúplná objednávka: chybí order, uuid nebo status_id");
        JsonArray orders = arr(r.ch, "orders");
        JsonObject old = l(o, "id", 0) > 0 ? byId(orders, s(o, "id")) : null;
        if (old == null) for (JsonObject x : list(r.ch, "orders")) if (s(o, "uuid").equals(s(x.getAsJsonObject("order"), "uuid"))) old = x;
        JsonObject st = b.deepCopy();
        long id = old == null ? nextId() : l(old, "id", 0);
        st.addProperty("id", id);
        st.addProperty("register", r.dev);
        st.addProperty("received", now());
        st.addProperty("source", old == null ? "pos" : s(old, "source", "pos"));
        if (old != null && old.has("applied")) st.add("applied", old.get("applied"));
        st.getAsJsonObject("order").addProperty("id", String.valueOf(id));
        for (JsonObject line : lines(st)) if (l(line, "id", 0) == 0) line.addProperty("id", nextId());
        for (JsonObject p : list(st, "payments")) if (l(p, "id", 0) == 0) p.addProperty("id", nextId());
        int at = -1;
        for (int i = 0; i < orders.size(); i++) if (orders.get(i) == old) at = i;
        if (at < 0) orders.add(st); else orders.set(at, st);

        JsonObject stock = new JsonObject();
        String status = s(o, "status_id");
        if (!st.has("applied") && ("1".equals(status) || "3".equals(status))) {
            apply(r.ch, st, stock);
            st.addProperty("applied", now());
        }
        JsonObject counters = objOf(r.ch, "counters");
        if (objOf(r.ch, "settings").has("pref_is_local_invoice_id") && objOf(r.ch, "settings").get("pref_is_local_invoice_id").getAsBoolean()
                && l(b, "last_invoice_id", 0) > l(counters, "invoice", 0)) counters.add("invoice", b.get("last_invoice_id"));
        JsonArray pays = new JsonArray();
        for (JsonObject p : list(st, "payments")) pays.add(paymentOut(r.ch, p));
        JsonObject res = ok(obj("id", id, "invoice_id", s(o, "invoice_id", ""), "uuid", s(o, "uuid")));
        res.add("payments", pays);
        res.add("stock_status", stock);
        return res;
    }

    /** Effects of a paid (1) or returned (3) order: stock of items and elements, customer credit, loyalty card. */
    static void apply(JsonObject ch, JsonObject st, JsonObject stock) {
        JsonObject o = st.getAsJsonObject("order"), cust = byId(arr(ch, "customers"), s(o, "customer_id"));
        for (JsonObject line : lines(st)) {
            JsonObject it = byId(arr(ch, "items"), s(line, "item_id"));
            if (it == null) continue;
            double amount = d(line, "amount", 0);
            if (!it.get("quantity").isJsonNull()) it.addProperty("quantity", d(it, "quantity", 0) - amount);
            JsonObject el = byId(arr(ch, "elements"), s(it, "element_id"));
            if (el != null) take(el, amount * d(it, "size", 1), stock);
            if (l(it, "is_custom_compose", 0) == 1) for (JsonObject rc : list(it, "recipe")) {
                JsonObject e2 = byId(arr(ch, "elements"), s(rc, "element_id"));
                if (e2 != null) take(e2, amount * d(rc, "quantity", 0), stock);
            }
            if (cust != null && l(it, "liability_tender_id", 0) == 2) cust.addProperty("credit", round2(d(cust, "credit", 0) + amount * d(line, "price", 0)));
        }
        for (JsonObject p : list(st, "payments"))
            if (cust != null && l(p, "payment_id", 0) == 7) cust.addProperty("credit", round2(d(cust, "credit", 0) - d(p, "amount", 0)));
        for (JsonObject lc : list(st, "loyalty_cards")) {
            JsonObject card = find(arr(ch, "loyalty_cards"), "uniq", s(lc, "card_uniq"));
            if (card == null) continue;
            if (lc.has("card_stamps")) card.add("stamps", lc.get("card_stamps"));
            if (lc.has("card_rewards")) card.add("rewards", lc.get("card_rewards"));
            card.add("last_order_id", st.get("id"));
        }
    }

    static void take(JsonObject el, double q, JsonObject stock) {
        el.addProperty("quantity", round2(d(el, "quantity", 0) - q));
        stock.add(s(el, "id"), el.get("quantity"));
    }

    static long baseCurrency(JsonObject ch) {
        JsonObject b = find(arr(ch, "exchange_rates"), "base", "1");
        return b == null ? 1 : l(b, "id", 1);
    }

    /** A stored (posted) order in the shape Base.saveOrderByJson reads. */
    static JsonObject orderOut(JsonObject ch, JsonObject st) {
        JsonObject o = st.getAsJsonObject("order"), eet = objOf(st, "eet"), cust = byId(arr(ch, "customers"), s(o, "customer_id"));
        JsonObject out = obj("id", st.get("id"), "status_id", l(o, "status_id", 0), "source", s(st, "source", "pos"), "note", s(o, "note", ""),
                "fullname", s(o, "fullname", cust == null ? "" : s(cust, "invoice_name", "")), "delivery_note", s(o, "delivery_note", ""),
                "discount", d(o, "discount", 0), "discount_reason", s(o, "discount_reason", ""), "date_of_created", secs(s(o, "date_of_created")),
                "date_of_last_changed", secs(s(o, "date_of_last_changed")), "date_of_paid", secs(s(o, "date_of_paid")),
                "date_of_pickup", secs(s(o, "date_of_pickup")), "invoice_id", s(o, "invoice_id", ""), "uuid", s(o, "uuid", ""),
                "eet", l(o, "eet", 0) == 1, "total_accepted", d(o, "total_accepted", 0));
        for (String k : new String[]{"street", "city", "postcode", "phone", "email"}) out.addProperty(k, s(o, k, ""));
        for (String k : new String[]{"payment_id", "transport_id", "customer_id", "employee_id", "table_id"})
            out.add(k, json(empty(s(o, k)) ? null : l(o, k, 0)));
        for (String k : new String[]{"bkp", "fik", "pkp", "id_pokl", "dic_popl"}) out.addProperty("eet_" + k, s(eet, k, ""));
        out.add("eet_id_provoz", json(empty(s(eet, "id_provoz")) ? null : l(eet, "id_provoz", 0)));
        out.addProperty("rezim", l(eet, "rezim", 0));
        JsonObject sh = byId(arr(ch, "shifts"), s(o, "shift_id"));
        out.add("shift", sh == null ? JsonNull.INSTANCE : obj("id", sh.get("id"), "start", d(sh, "start", 0), "register_id", sh.get("register_id"),
                "end", empty(s(sh, "end_time")) ? null : d(sh, "end", 0), "start_employee_id", sh.get("start_employee_id"),
                "end_employee_id", sh.get("end_employee_id"), "start_time", secs(s(sh, "start_time")), "end_time", secs(s(sh, "end_time"))));
        JsonArray items = new JsonArray(), pays = new JsonArray(), coupons = new JsonArray();
        for (JsonObject it : list(st, "items")) {
            items.add(lineOut(it, null));
            for (JsonObject dep : list(it, "dependent_item")) items.add(lineOut(dep, it.get("id")));
        }
        for (JsonObject p : list(st, "payments")) pays.add(paymentOut(ch, p));
        for (JsonObject c : list(st, "coupons"))
            coupons.add(obj("coupon_id", empty(s(c, "coupon_id")) ? null : l(c, "coupon_id", 0), "amount", d(c, "amount", 0), "source", s(c, "source", "pos"),
                    "name", s(c, "name", ""), "add_time", s(c, "add_time", s(st, "received")).replace('T', ' ')));
        out.add("items_in_order", items);
        out.add("payments", pays);
        out.add("coupons", coupons);
        return out;
    }

    static JsonObject lineOut(JsonObject line, JsonElement parent) {
        JsonArray mods = new JsonArray();
        int k = 0;
        for (String m : s(line, "modifiers", "").split("\\|"))
            if (!m.trim().isEmpty()) mods.add(obj("id", l(line, "id", 0) * 100 + ++k, "modifier_id", Long.parseLong(m.trim())));
        return obj("id", l(line, "id", 0), "item_id", l(line, "item_id", 0), "amount", d(line, "amount", 0),
                "shipping_to_printer", d(line, "shipping_to_printer", 0), "printer_id", l(line, "printer_id", 0), "note", s(line, "note", ""),
                "dependent_item_id", parent, "discount_reason", s(line, "discount_reason", ""), "discount", d(line, "discount", 0),
                "discount_in_amount", d(line, "discount_in_amount", 0), "name", s(line, "name", ""),
                "price_before_discount", d(line, "price_before_discount", d(line, "price", 0)), "tax_id", empty(s(line, "tax_id")) ? null : l(line, "tax_id", 0),
                "tax_rate", d(line, "tax_rate", 0), "price", d(line, "price", 0), "modifiers", mods);
    }

    static JsonObject paymentOut(JsonObject ch, JsonObject p) {
        double amount = d(p, "amount", 0);
        JsonObject o = obj("id", l(p, "id", 0), "payment_id", l(p, "payment_id", 0), "amount", amount, "amount_received", d(p, "amount_received", amount),
                "amount_tip", d(p, "amount_tip", 0), "currency_id", l(p, "currency_id", baseCurrency(ch)), "exchange_rate", d(p, "exchange_rate", 1),
                "date", s(p, "date", now()).replace('T', ' '), "reversal", l(p, "reversal", 0), "employee_id", p.get("employee_id"));
        for (String k : PAY_TEXT) o.addProperty(k, s(p, k, ""));
        return o;
    }

    static Object filtered(Backoffice.Req r) {
        String date = s(r.body, "date"), status = s(r.body, "status");
        LocalDate day;
        try {
            day = date == null ? null : LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-M-d"));
        } catch (Exception e) {
            return obj("err", 1, "msg", "Neplatné datum " + date, "message", "Neplatné datum " + date);
        }
        JsonArray a = new JsonArray();
        for (JsonObject st : list(r.ch, "orders")) {
            JsonObject o = st.getAsJsonObject("order");
            if (status != null && !status.equals(s(o, "status_id"))) continue;
            String t = s(o, "date_of_paid", s(o, "date_of_created", ""));
            if (day != null && (t.length() < 10 || !day.equals(LocalDate.parse(t.substring(0, 10))))) continue;
            a.add(orderOut(r.ch, st));
        }
        return ok(a);
    }

    static Object eet(Backoffice.Req r) throws Exception {
        JsonObject e = objOf(r.body, "eet");
        if (empty(s(e, "id_pokl")) || empty(s(e, "porad_cis"))) return err(2, "EET: chybí id_pokl nebo porad_cis");
        // The FIK and BKP are made locally from one SHA-1 of uuid_zpravy, porad_cis and
        // celk_trzba, and dat_prij comes from the local clock; nothing is sent. This is unlike the
        // EET service, where the tax authority's server issues the FIK and reception time, and the
        // BKP is the SHA-1 of the till's PKP signature.
        byte[] h = MessageDigest.getInstance("SHA-1").digest((s(e, "uuid_zpravy") + s(e, "porad_cis") + s(e, "celk_trzba")).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte x : h) hex.append(String.format("%02x", x));
        String hx = hex.toString(), fik = hx.substring(0, 8) + "-" + hx.substring(8, 12) + "-" + hx.substring(12, 16) + "-" + hx.substring(16, 20) + "-"
                + hx.substring(20, 32) + "-" + hx.substring(32, 34), bkp = String.join("-", hx.substring(0, 8), hx.substring(8, 16), hx.substring(16, 24),
                hx.substring(24, 32), hx.substring(32, 40)).toUpperCase();
        long prij = System.currentTimeMillis() / 1000;
        arr(r.ch, "eet").add(obj("register", r.dev, "request", e, "fik", fik, "bkp", bkp, "dat_prij", prij));
        return obj("err", 0, "msg", "", "dat_prij", prij, "id_pokl", s(e, "id_pokl"), "fik", fik, "bkp", bkp);
    }

    static Object clock(Backoffice.Req r, boolean in) {
        JsonObject emp = byId(arr(r.ch, "employees"), r.p(1));
        if (emp == null) return err(1, "Neznámý zaměstnanec");
        JsonObject open = null;
        for (JsonObject c : list(r.ch, "clock")) if (r.p(1).equals(s(c, "employee_id")) && c.get("out").isJsonNull()) open = c;
        String t = now();
        if (in) {
            if (open != null) return err(10, "Příchod už byl zaznamenán v " + s(open, "in").substring(11, 16));
            arr(r.ch, "clock").add(obj("id", nextId(), "employee_id", l(emp, "id", 0), "register", r.dev, "in", t, "out", null));
            return err(0, "Příchod zaznamenán v " + t.substring(11, 16));
        }
        if (open == null) return err(10, "Příchod nebyl zaznamenán");
        open.addProperty("out", t);
        long min = (secs(t) - secs(s(open, "in"))) / 60;
        return err(0, "Odchod zaznamenán v " + t.substring(11, 16) + ", odpracováno " + min / 60 + ":" + String.format("%02d", min % 60));
    }

    static double tips(JsonObject ch, String emp) {
        double sum = 0;
        for (JsonObject st : list(ch, "orders")) {
            JsonObject o = st.getAsJsonObject("order");
            if (!"1".equals(s(o, "status_id"))) continue;
            for (JsonObject p : list(st, "payments")) if (emp.equals(s(p, "employee_id", s(o, "employee_id")))) sum += d(p, "amount_tip", 0);
        }
        for (JsonObject p : list(ch, "payinspayouts")) if (l(p, "type_id", 0) == 5 && emp.equals(s(p, "employee_id"))) sum -= d(p, "amount", 0);
        return sum;
    }

    static Object payin(Backoffice.Req r) {
        double amount = d(r.body, "amount", Double.NaN);
        long type = l(r.body, "type_id", 0);
        if (Double.isNaN(amount) || amount <= 0) return err(1, "Neplatná částka");
        if (type < 1 || type > 5) return err(1, "Neznámý typ pohybu");
        if (type == 5 && amount > tips(r.ch, s(r.body, "employee_id", "0"))) return err(1, "Částka převyšuje dostupné spropitné");
        JsonObject p = r.body.deepCopy();
        p.addProperty("id", nextId());
        p.addProperty("amount", amount);
        p.addProperty("register", r.dev);
        arr(r.ch, "payinspayouts").add(p);
        return obj("err", 0, "msg", "", "id", p.get("id"));
    }

    static void add(Map<String, JsonObject> m, String key, String nameKey, String name, double total, double amount) {
        JsonObject o = m.computeIfAbsent(key, k -> obj(nameKey, name, "total", 0.0, "amount", 0.0));
        o.addProperty("total", round2(d(o, "total", 0) + total));
        o.addProperty("amount", d(o, "amount", 0) + amount);
    }

    static JsonArray values(Map<String, JsonObject> m) {
        JsonArray a = new JsonArray();
        for (JsonObject o : m.values()) a.add(o);
        return a;
    }

    /** /v3/register/report: totals, payments, taxes, printers, items, categories, suppliers, write-offs, pay-ins and the shift, from stored data. */
    static Object report(Backoffice.Req r) {
        JsonObject ch = r.ch;
        String shiftId = l(r.body, "shiftId", 0) > 0 ? s(r.body, "shiftId") : null;
        String from = s(r.body, "start", "").replace(' ', 'T'), to = s(r.body, "end", "9999").replace(' ', 'T');
        double collected = 0, returns = 0, taxTotal = 0, eetNet = 0, loyaltySale = 0;
        int count = 0, stamps = 0, rewards = 0;
        Map<String, JsonObject> pays = new LinkedHashMap<>(), taxes = new LinkedHashMap<>(), printers = new LinkedHashMap<>(), items = new LinkedHashMap<>(),
                cats = new LinkedHashMap<>(), sups = new LinkedHashMap<>(), dep = new LinkedHashMap<>();
        for (JsonObject st : list(ch, "orders")) {
            JsonObject o = st.getAsJsonObject("order");
            String status = s(o, "status_id"), t = s(o, "date_of_paid", s(o, "date_of_last_changed", ""));
            if (!"1".equals(status) && !"3".equals(status)) continue;
            if (shiftId != null ? !shiftId.equals(s(o, "shift_id")) : t.compareTo(from) < 0 || t.compareTo(to) > 0) continue;
            double total = d(o, "total_accepted", 0), sum = 0, tax = 0;
            if ("1".equals(status)) count++; else returns += total;
            collected += total;
            for (JsonObject line : lines(st)) sum += d(line, "price", 0) * d(line, "amount", 0);
            double f = sum == 0 ? 1 : total / sum;
            for (JsonObject line : lines(st)) {
                double gross = d(line, "price", 0) * d(line, "amount", 0) * f, rate = d(line, "tax_rate", 0), base = gross / (1 + rate / 100);
                tax += gross - base;
                JsonObject tx = byId(arr(ch, "taxes"), s(line, "tax_id")), it = byId(arr(ch, "items"), s(line, "item_id"));
                JsonObject tr = taxes.computeIfAbsent(s(line, "tax_id", "0"), k -> obj("name", tx == null ? (long) rate + " %" : s(tx, "name"), "base", 0.0, "tax", 0.0, "collected", 0.0));
                tr.addProperty("base", round2(d(tr, "base", 0) + base));
                tr.addProperty("tax", round2(d(tr, "tax", 0) + gross - base));
                tr.addProperty("collected", round2(d(tr, "collected", 0) + gross));
                double amount = d(line, "amount", 0);
                add(items, s(line, "item_id", "0") + "/" + s(line, "name"), "name", s(line, "name", ""), gross, amount);
                if (it != null && !empty(s(it, "category_name"))) add(cats, s(it, "category_name"), "category_name", s(it, "category_name"), gross, amount);
                if (it != null && !empty(s(it, "supplier_name"))) add(sups, s(it, "supplier_name"), "supplier_name", s(it, "supplier_name"), gross, amount);
                if (l(line, "printer_id", 0) > 0) {
                    // The app routes item printer 1 to the kitchen printer (clip_to 2) and 2 to the bar (clip_to 3).
                    JsonObject p = find(arr(ch, "printers"), "clip_to", String.valueOf(l(line, "printer_id", 0) + 1));
                    add(printers, s(line, "printer_id"), "name", p == null ? "Tiskárna " + s(line, "printer_id") : s(p, "printer_name"), gross, amount);
                }
            }
            taxTotal += tax;
            if (l(o, "eet", 0) == 1) eetNet += total - tax;
            if (!list(st, "loyalty_cards").isEmpty()) loyaltySale += total;
            for (JsonObject lc : list(st, "loyalty_cards")) { stamps += l(lc, "added_stamps", 0); rewards += l(lc, "used_rewards", 0); }
            List<JsonObject> ps = list(st, "payments");
            if (ps.isEmpty() && !empty(s(o, "payment_id"))) ps = List.of(obj("payment_id", o.get("payment_id"), "amount", total));
            for (JsonObject p : ps) {
                JsonObject po = byId(arr(ch, "payment_options"), s(p, "payment_id"));
                JsonObject pr = pays.computeIfAbsent(s(p, "payment_id"), k -> obj("id", l(p, "payment_id", 0), "name", po == null ? "Platba " + k : s(po, "name"),
                        "collected", 0.0, "tip_collected", 0.0, "cash_tenders", po == null ? 0 : l(po, "cash_tender", 0), "is_foreign_currency", 0));
                pr.addProperty("collected", round2(d(pr, "collected", 0) + d(p, "amount", 0)));
                pr.addProperty("tip_collected", round2(d(pr, "tip_collected", 0) + d(p, "amount_tip", 0)));
            }
        }
        JsonArray payins = new JsonArray();
        JsonObject types = objOf(db, "payinpayout_types");
        for (JsonObject p : list(ch, "payinspayouts")) {
            String t = s(p, "start_time", "").replace(' ', 'T');
            if (shiftId != null ? !shiftId.equals(s(p, "shift_id")) : t.compareTo(from) < 0 || t.compareTo(to) > 0) continue;
            payins.add(obj("id", l(p, "type_id", 0), "reason", s(p, "reason", ""), "amount", d(p, "amount", 0), "type_name", s(types, s(p, "type_id"), "")));
        }
        for (JsonObject w : list(ch, "warehouse")) {
            String t = s(w, "time", "");
            if (l(w, "type", 0) != 15 || (shiftId == null && (t.compareTo(from) < 0 || t.compareTo(to) > 0))) continue;
            for (JsonObject line : list(w, "lines")) {
                JsonObject it = byId(arr(ch, "items"), s(line, "id"));
                double q = d(line, "quantity", 0);
                add(dep, s(line, "id"), "name", it == null ? "Položka " + s(line, "id") : s(it, "name"), it == null ? 0 : q * d(it, "price", 0), q);
            }
        }
        JsonArray shift = new JsonArray();
        JsonObject sh = shiftId == null ? null : byId(arr(ch, "shifts"), shiftId);
        if (sh != null) shift.add(obj("id", sh.get("id"), "start_time", s(sh, "start_time", "").replace('T', ' '), "start", d(sh, "start", 0),
                "opening_manager", employeeName(ch, s(sh, "start_employee_id")), "end", empty(s(sh, "end_time")) ? null : d(sh, "end", 0),
                "end_time", empty(s(sh, "end_time")) ? null : s(sh, "end_time").replace('T', ' '), "closing_manager", employeeName(ch, s(sh, "end_employee_id"))));
        JsonObject res = ok(obj("total_collected", round2(collected), "total_returns", round2(returns), "total_tax", round2(taxTotal),
                "number_of_transactions", count, "total_net_sales", round2(collected - taxTotal), "total_eet_net_sales", round2(eetNet),
                "rewards_given", rewards, "stamps_given", stamps, "loyalty_total_sale", round2(loyaltySale)));
        for (Object[] kv : new Object[][]{{"payinpayout", payins}, {"payments", values(pays)}, {"taxes", values(taxes)}, {"printers", values(printers)},
                {"items", values(items)}, {"deprecated", values(dep)}, {"categories", values(cats)}, {"suppliers", values(sups)}, {"shift", shift}})
            res.add((String) kv[0], (JsonElement) kv[1]);
        return res;
    }

    static String employeeName(JsonObject ch, String id) {
        JsonObject e = byId(arr(ch, "employees"), id);
        return e == null ? null : s(e, "firstname", "") + " " + s(e, "surname", "");
    }

    /** /warehouse/work: item documents (types 11 stock-in, 12 inventory, 15 write-off) and element deposits (13 stock-in, 14 inventory, 10 write-off). */
    static Object warehouse(Backoffice.Req r) {
        JsonArray lines;
        JsonObject info;
        try {
            lines = JsonParser.parseString(s(r.body, "deposits")).getAsJsonArray();
            info = JsonParser.parseString(s(r.body, "info")).getAsJsonObject();
        } catch (Exception e) {
            return err(1, "Neplatný skladový doklad");
        }
        long type = l(info, "type", 0);
        boolean items = type == 11 || type == 12 || type == 15;
        if (!items && type != 13 && type != 14 && type != 10) return err(1, "Neznámý typ dokladu " + type);
        JsonObject stock = new JsonObject();
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            double q = d(line, "quantity", 0);
            JsonObject it = items ? byId(arr(r.ch, "items"), s(line, "id")) : null;
            JsonObject el = byId(arr(r.ch, "elements"), items ? (it == null ? null : s(it, "element_id")) : s(line, "id"));
            if (items && it == null || !items && el == null) return err(1, "Neznámá položka " + s(line, "id"));
            if (it != null && !it.get("quantity").isJsonNull())
                it.addProperty("quantity", type == 12 ? q : d(it, "quantity", 0) + (type == 11 ? q : -q));
            if (el == null) continue;
            double eq = it == null ? q : q * d(it, "size", 1);
            if (type == 12 || type == 14) { el.addProperty("quantity", eq); stock.add(s(el, "id"), el.get("quantity")); }
            else take(el, type == 11 || type == 13 ? -eq : eq, stock);
        }
        arr(r.ch, "warehouse").add(obj("id", nextId(), "type", type, "name", info.get("name"), "employee_id", info.get("employee_id"),
                "register", r.dev, "time", now(), "lines", lines));
        JsonObject res = ok();
        res.add("stock_status", stock);
        return res;
    }
}
