package cz.welrario.pos;
import android.content.Context;
import android.media.MediaPlayer;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierItemOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.models.TransportOptions;
import cz.welrario.pos.utils.JsonUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Base extends AppCompatActivity {

    // Reads an order from its json form and stores it locally, with its items, payments and coupons.
    public static Orders saveOrderByJson(JsonElement element, Context context, boolean plaiseWait, boolean justTry){
        // The element must be a json object with an id. The same id is stored as the cloud id of a
        // new order.
        long id = element.getAsJsonObject().get("id").getAsLong();
        //look the order up in local storage by its cloud id
        Orders order = (Orders) new Select()
                .from(Orders.class)
                .where("cloudId = ?", id)
                .executeSingle();
        //if order not in local storage yet
        if(order == null){
            // A new order takes every field from json. The else branch refreshes all of them
            // except the cloud id on a known order.
            order = new Orders();
            //set status of order from json object parameter status_id
            order.setStatus(element.getAsJsonObject().get("status_id").getAsInt());
            // Source has to be set before the alert check, which compares it. A json null source
            // becomes an empty string, which never matches.
            try{
                order.setSource(element.getAsJsonObject().get("source").getAsString());
            } catch (UnsupportedOperationException e){
                order.setSource("");
            }
            //new orders with status 7 or new woocomerce orders with status 2 are shown with an alert
            if(order.getStatus() == 7 || order.getStatus() == 2 && order.getSource().equals("woocomerce")){
                order.setShow_alert(true);
                if(order.getStatus() == 2 && order.getSource().equals("woocomerce")){
                    final MediaPlayer mp = MediaPlayer.create(context, R.raw.positive);
                    mp.start();
                }
            }
            try {
                //set name of order from json object parameter note or empty string if it is missing
                order.setName(element.getAsJsonObject().get("note").getAsString());
            } catch (NullPointerException | UnsupportedOperationException e) {
                order.setName("");
            }
            try {
                order.setFullname(element.getAsJsonObject().get("fullname").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setFullname("");
            }
            try{
                order.setSource(element.getAsJsonObject().get("source").getAsString());
            } catch (UnsupportedOperationException e){
                order.setSource("");
            }
            try {
                order.setStreet(element.getAsJsonObject().get("street").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setStreet("");
            }
            try {
                order.setCity(element.getAsJsonObject().get("city").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setCity("");
            }
            try {
                order.setPostcode(element.getAsJsonObject().get("postcode").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPostcode("");
            }
            try {
                order.setPhone(element.getAsJsonObject().get("phone").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPhone("");
            }
            try {
                order.setEmail(element.getAsJsonObject().get("email").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setEmail("");
            }
            try {
                //set note of order from json object parameter delivery_note
                order.setNote(element.getAsJsonObject().get("delivery_note").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setNote("");
            }
            try{
                //set discount of order from json object parameter discount or 0
                order.setDiscount(element.getAsJsonObject().get("discount").getAsDouble());
            } catch (UnsupportedOperationException e){
                order.setDiscount(0.0);
            }
            try {
                //set discount reason of order from json object parameter discount_reason or empty string
                order.setDiscount_reason(element.getAsJsonObject().get("discount_reason").getAsString());
            } catch (UnsupportedOperationException e){
                order.setDiscount_reason("");
            }
            //json time is in seconds, need to be transformed to milliseconds
            order.setDate_of_created(element.getAsJsonObject().get("date_of_created").getAsLong() * 1000L);
            order.setDate_of_last_changed(element.getAsJsonObject().get("date_of_last_changed").getAsLong() * 1000L);
            try {
                // A missing key stores 0.
                order.setDate_of_paid(element.getAsJsonObject().get("date_of_paid").getAsLong() * 1000L);
            }catch (NullPointerException e){
                order.setDate_of_paid(0L);
            }
            try{
                order.setDate_of_pickup(element.getAsJsonObject().get("date_of_pickup").getAsLong() * 1000L);
            }catch (NullPointerException e){
                order.setDate_of_pickup(0L);
            }
            //set order cloudId
            order.setCloudId(element.getAsJsonObject().get("id").getAsLong());
            // A json null payment_id, or an id with no local row, leaves the payment option null.
            try{
                //set order payment option object from databse
                order.setPayment_option((PaymentOptions) new Select().from(PaymentOptions.class)
                        .where("cloudId = ?", element.getAsJsonObject().get("payment_id").getAsLong())
                        .executeSingle());
            }catch (UnsupportedOperationException e){
                //if order have no payment option set null value
                order.setPayment_option(null);
            }
            try {
                order.setTransport_option((TransportOptions) new Select().from(TransportOptions.class)
                        .where("cloudId = ?", element.getAsJsonObject().get("transport_id").getAsLong())
                        .executeSingle());
            }catch (UnsupportedOperationException e){
                order.setTransport_option(null);
            }

            try{
                //set invoice id of order from json object parameter invoice_id
                order.setInvoiceId(element.getAsJsonObject().get("invoice_id").getAsString());
            } catch (UnsupportedOperationException e) {
                order.setInvoiceId("");
            }catch (NullPointerException e){
                order.setInvoiceId("");
            }

            try {
                //set bkp of order from json object parameter eet_bkp
                order.setBkp(element.getAsJsonObject().get("eet_bkp").getAsString());
            } catch (UnsupportedOperationException e){
                order.setBkp("");
            }catch (NullPointerException e){
                order.setBkp("");
            }

            try {
                //set fik of order from json object parameter eet_fik
                order.setFik(element.getAsJsonObject().get("eet_fik").getAsString());
            } catch (UnsupportedOperationException e){
                order.setFik("");
            }catch (NullPointerException e){
                order.setFik("");
            }

            try {
                //set pkp of order from json object parameter eet_pkp
                order.setPkp(element.getAsJsonObject().get("eet_pkp").getAsString());
            } catch (UnsupportedOperationException e){
                order.setPkp("");
            }catch (NullPointerException e){
                order.setPkp("");
            }
            try {
                //set rezim of order from json object parameter rezim
                order.setRezim(element.getAsJsonObject().get("rezim").getAsInt());
            } catch (UnsupportedOperationException e){
                order.setRezim(0);
            }catch (NullPointerException e){
                order.setRezim(0);
            }

            try {
                //set id pokl of order from json object parameter eet_id_pokl
                order.setId_pokl(element.getAsJsonObject().get("eet_id_pokl").getAsString());
            } catch (UnsupportedOperationException e){
                order.setId_pokl("");
            }catch (NullPointerException e){
                order.setId_pokl("");
            }

            try {
                //set id provoz of order from json object parameter eet_id_provoz
                order.setId_provoz(element.getAsJsonObject().get("eet_id_provoz").getAsInt());
            } catch (UnsupportedOperationException e){
                order.setId_provoz(0);
            }catch (NullPointerException e){
                order.setId_provoz(0);
            }

            try {
                //set dic popl of order from json object parameter eet_dic_popl
                order.setDic_popl(element.getAsJsonObject().get("eet_dic_popl").getAsString());
            } catch (UnsupportedOperationException e){
                order.setDic_popl("");
            }catch (NullPointerException e){
                order.setDic_popl("");
            }

            try {
                //set pkp of order from json object parameter eet_pkp
                order.setPkp(element.getAsJsonObject().get("eet_pkp").getAsString());
            } catch (UnsupportedOperationException e){
                order.setPkp("");
            }catch (NullPointerException e){
                order.setPkp("");
            }

            try {
                //set uuid of order from json object parameter uuid
                order.setUuid(element.getAsJsonObject().get("uuid").getAsString());
            } catch (UnsupportedOperationException e){
                order.setUuid("");
            }catch (NullPointerException e){
                order.setUuid("");
            }

            try {
                //set customer to order from local database or null if order has no customer setted
                order.setCustomer((Customers) new Select().from(Customers.class).where("customerId = ?",
                        element.getAsJsonObject().get("customer_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setCustomer(null);
            }
            try {
                //set waiter to order from local database or null if order has no waiter setted
                order.setEmployee((Employees) new Select()
                        .from(Employees.class)
                        .where("cloudId = ?", element.getAsJsonObject().get("employee_id").getAsLong())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setEmployee(null);
            }
            try {
                //set table which is in hall plan, to order, or null if order has no table
                order.setTable((Tables) new Select()
                        .from(Tables.class)
                        .where("cloud_id = ?", element.getAsJsonObject().get("table_id").getAsLong())
                        .executeSingle());
            } catch (UnsupportedOperationException e) {
                order.setTable(null);
            }
            //and order in bo has need send to bo flag seted false;
            order.setNeed_send_to_bo(false);
            try{
                // A json null eet flag reads as false.
                order.setNeed_send_to_eet(element.getAsJsonObject().get("eet").getAsBoolean());
            }catch (UnsupportedOperationException e) {
                order.setNeed_send_to_eet(false);
            }

            // Cleared first so the order ends up without a shift when the json has none, or when
            // reading it throws a NullPointerException that the catch swallows.
            order.setShift(null);
            try{
                // Guards against both a missing key and a json null.
                if(element.getAsJsonObject().get("shift") != null && !element.getAsJsonObject().get("shift").isJsonNull()){
                    JsonObject o = element.getAsJsonObject().get("shift").getAsJsonObject();
                    // An existing local shift is reused as it is. The json values only fill a
                    // shift created here.
                    Shifts shifts = (Shifts) new Select().from(Shifts.class).where("cloudId = ?", o.get("id").getAsInt()).executeSingle();
                    if(shifts == null){
                        shifts = new Shifts();
                        shifts.setCloudId(o.get("id").getAsLong());
                        shifts.setAmountOnOpen(o.get("start").getAsDouble());
                        try{
                            // A json null register id stores null, not 0.
                            shifts.setRegister_id(o.get("register_id").getAsLong());
                        }catch (UnsupportedOperationException e){
                            shifts.setRegister_id(null);
                        }
                        try{
                            shifts.setAmountOnClose(o.get("end").getAsDouble());
                        }catch (UnsupportedOperationException e){
                            shifts.setAmountOnClose(0.0);
                        }
                        try {
                            shifts.setEmployee_open((Employees) new Select().from(Employees.class)
                                    .where("cloudId = ?", o.get("start_employee_id").getAsLong()).executeSingle());
                        }catch (UnsupportedOperationException e){
                            shifts.setEmployee_open(null);
                        }
                        try{
                            shifts.setEmployee_close((Employees) new Select().from(Employees.class)
                                    .where("cloudId = ?", o.get("end_employee_id").getAsLong()).executeSingle());
                        }catch (UnsupportedOperationException e){
                            shifts.setEmployee_close(null);
                        }

                        // Shift times are in seconds as well and are converted the same way.
                        shifts.setStartTime(o.get("start_time").getAsLong() * 1000L);
                        shifts.setEndTime(o.get("end_time").getAsLong() * 1000L);

                        // Saved before it is attached so the order's save can reference its id.
                        shifts.save();
                    }
                    order.setShift(shifts);
                }
            }catch (NullPointerException e){

            }

            //and store him in local database
            order.save();
        }else{
            //if order has flag need send to bo, return the local order unchanged.
            if(order.getNeed_send_to_bo()) {
                return order;
            } else {
                //else the order is already known, so no alert is shown for it
                order.setShow_alert(false);
            }
            //set status of order from json object parameter status_id
            order.setStatus(element.getAsJsonObject().get("status_id").getAsInt());
            try {
                //set name of order from json object parameter note or empty string if it is missing
                order.setName(element.getAsJsonObject().get("note").getAsString());
            } catch (NullPointerException e) {
                order.setName("");
            } catch (UnsupportedOperationException e){
                order.setName("");
            }
            // On this path a non-numeric discount string also falls back to 0.
            try{
                //set discount of order from json object parameter discount or 0
                order.setDiscount(element.getAsJsonObject().get("discount").getAsDouble());
            }catch (NumberFormatException e){
                order.setDiscount(0.0);
            } catch (UnsupportedOperationException e){
                order.setDiscount(0.0);
            }
            try{
                order.setSource(element.getAsJsonObject().get("source").getAsString());
            } catch (UnsupportedOperationException e){
                order.setSource("");
            }
            try {
                //set discount reason of order from json object parameter discount_reason or empty string
                order.setDiscount_reason(element.getAsJsonObject().get("discount_reason").getAsString());
            } catch (UnsupportedOperationException e){
                order.setDiscount_reason("");
            }
            //json time is in seconds, need to be transformed to milliseconds
            order.setDate_of_created(element.getAsJsonObject().get("date_of_created").getAsLong() * 1000L);
            order.setDate_of_last_changed(element.getAsJsonObject().get("date_of_last_changed").getAsLong() * 1000L);
            try {
                order.setDate_of_paid(element.getAsJsonObject().get("date_of_paid").getAsLong() * 1000L);
            }catch (NullPointerException e){
                order.setDate_of_paid(0L);
            }
            try{
                order.setDate_of_pickup(element.getAsJsonObject().get("date_of_pickup").getAsLong() * 1000L);
            }catch (NullPointerException e){
                order.setDate_of_pickup(0L);
            }
            try{
                //set order payment option object from databse
                order.setPayment_option((PaymentOptions) new Select().from(PaymentOptions.class)
                        .where("cloudId = ?", element.getAsJsonObject().get("payment_id").getAsLong())
                        .executeSingle());
            }catch (UnsupportedOperationException e){
                //if order have no payment option set null value
                order.setPayment_option(null);
            }catch (NumberFormatException e){
                order.setPayment_option(null);
            }
            try {
                order.setTransport_option((TransportOptions) new Select().from(TransportOptions.class)
                        .where("cloudId = ?", element.getAsJsonObject().get("transport_id").getAsLong())
                        .executeSingle());
            }catch (UnsupportedOperationException | NumberFormatException e){
                order.setTransport_option(null);
            }

            try{
                //set invoice id of order from json object parameter invoice_id
                order.setInvoiceId(element.getAsJsonObject().get("invoice_id").getAsString());
            } catch (UnsupportedOperationException e) {
                order.setInvoiceId("");
            }catch (NullPointerException e){
                order.setInvoiceId("");
            }

            try {
                //set uuid of order from json object parameter uuid
                order.setUuid(element.getAsJsonObject().get("uuid").getAsString());
            } catch (UnsupportedOperationException e){
                order.setUuid("");
            }catch (NullPointerException e){
                order.setUuid("");
            }

            try {
                order.setFullname(element.getAsJsonObject().get("fullname").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setFullname("");
            }
            try {
                order.setStreet(element.getAsJsonObject().get("street").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setStreet("");
            }
            try {
                order.setCity(element.getAsJsonObject().get("city").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setCity("");
            }
            try {
                order.setPostcode(element.getAsJsonObject().get("postcode").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPostcode("");
            }
            try {
                order.setPhone(element.getAsJsonObject().get("phone").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setPhone("");
            }
            try {
                order.setEmail(element.getAsJsonObject().get("email").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setEmail("");
            }
            try {
                //set note of order from json object parameter delivery_note
                order.setNote(element.getAsJsonObject().get("delivery_note").getAsString());
            } catch (UnsupportedOperationException | NullPointerException e) {
                order.setNote("");
            }

            try {
                //set bkp of order from json object parameter eet_bkp
                order.setBkp(element.getAsJsonObject().get("eet_bkp").getAsString());
            } catch (UnsupportedOperationException e){
                order.setBkp("");
            }catch (NullPointerException e){
                order.setBkp("");
            }

            try {
                //set fik of order from json object parameter eet_fik
                order.setFik(element.getAsJsonObject().get("eet_fik").getAsString());
            } catch (UnsupportedOperationException e){
                order.setFik("");
            }catch (NullPointerException e){
                order.setFik("");
            }

            try {
                //set pkp of order from json object parameter eet_pkp
                order.setPkp(element.getAsJsonObject().get("eet_pkp").getAsString());
            } catch (UnsupportedOperationException e){
                order.setPkp("");
            }catch (NullPointerException e){
                order.setPkp("");
            }
            try {
                //set rezim of order from json object parameter rezim
                order.setRezim(element.getAsJsonObject().get("rezim").getAsInt());
            } catch (UnsupportedOperationException e){
                order.setRezim(0);
            }catch (NullPointerException e){
                order.setRezim(0);
            }

            try {
                //set id pokl of order from json object parameter eet_id_pokl
                order.setId_pokl(element.getAsJsonObject().get("eet_id_pokl").getAsString());
            } catch (UnsupportedOperationException e){
                order.setId_pokl("");
            }catch (NullPointerException e){
                order.setId_pokl("");
            }

            try {
                //set id provoz of order from json object parameter eet_id_provoz
                order.setId_provoz(element.getAsJsonObject().get("eet_id_provoz").getAsInt());
            } catch (UnsupportedOperationException e){
                order.setId_provoz(0);
            }catch (NullPointerException e){
                order.setId_provoz(0);
            }

            try {
                //set dic popl of order from json object parameter eet_dic_popl
                order.setDic_popl(element.getAsJsonObject().get("eet_dic_popl").getAsString());
            } catch (UnsupportedOperationException e){
                order.setDic_popl("");
            }catch (NullPointerException e){
                order.setDic_popl("");
            }

            try {
                //set customer to order from local database or null if order has no customer setted
                order.setCustomer((Customers) new Select().from(Customers.class).where("customerId = ?",
                        element.getAsJsonObject().get("customer_id").getAsLong()).executeSingle());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                order.setCustomer(null);
            }
            try {
                //set waiter to order from local database or null if order has no waiter setted
                order.setEmployee((Employees) new Select()
                        .from(Employees.class)
                        .where("cloudId = ?", element.getAsJsonObject().get("employee_id").getAsLong())
                        .executeSingle());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                order.setEmployee(null);
            }
            try {
                //set table which is in hall plan, to order, or null if order has no table
                order.setTable((Tables) new Select()
                        .from(Tables.class)
                        .where("cloud_id = ?", element.getAsJsonObject().get("table_id").getAsLong())
                        .executeSingle());
            } catch (UnsupportedOperationException | NumberFormatException e) {
                order.setTable(null);
            }
            //and order in bo has need send to bo flag seted false;
            order.setNeed_send_to_bo(false);
            try{
                order.setNeed_send_to_eet(element.getAsJsonObject().get("eet").getAsBoolean());
            }catch (UnsupportedOperationException e) {
                order.setNeed_send_to_eet(false);
            }

            order.setShift(null);
            try{
                // Only a json null is checked here. A missing key throws a NullPointerException,
                // which the catch below swallows, leaving the shift null.
                if(!element.getAsJsonObject().get("shift").isJsonNull()){
                    JsonObject o = element.getAsJsonObject().get("shift").getAsJsonObject();
                    Shifts shifts = (Shifts) new Select().from(Shifts.class).where("cloudId = ?", o.get("id").getAsInt()).executeSingle();
                    if(shifts == null){
                        shifts = new Shifts();
                        shifts.setCloudId(o.get("id").getAsLong());
                        shifts.setAmountOnOpen(o.get("start").getAsDouble());
                        try{
                            shifts.setRegister_id(o.get("register_id").getAsLong());
                        }catch (UnsupportedOperationException e){
                            shifts.setRegister_id(null);
                        }
                        try{
                            shifts.setAmountOnClose(o.get("end").getAsDouble());
                        }catch (UnsupportedOperationException e){
                            shifts.setAmountOnClose(0.0);
                        }
                        try {
                            shifts.setEmployee_open((Employees) new Select().from(Employees.class)
                                    .where("cloudId = ?", o.get("start_employee_id").getAsLong()).executeSingle());
                        }catch (UnsupportedOperationException e){
                            shifts.setEmployee_open(null);
                        }
                        try{
                            shifts.setEmployee_close((Employees) new Select().from(Employees.class)
                                    .where("cloudId = ?", o.get("end_employee_id").getAsLong()).executeSingle());
                        }catch (UnsupportedOperationException e){
                            shifts.setEmployee_close(null);
                        }

                        shifts.setStartTime(o.get("start_time").getAsLong() * 1000L);
                        shifts.setEndTime(o.get("end_time").getAsLong() * 1000L);

                        shifts.save();
                    }
                    order.setShift(shifts);
                }
            }catch (NullPointerException e){

            }

            //and store him in local database
            order.save();
        }
        // Runs on both paths, so a status 7 order plays the sound on every sync, not just the
        // first. An order returned early above never reaches this.
        if(order.getStatus() == 7){
            final MediaPlayer mp = MediaPlayer.create(context, R.raw.positive);
            mp.start();
        }

        // Every sync replaces the order's items wholesale. This delete runs before the json is
        // checked, so an order whose json has no usable items_in_order ends up with no item rows
        // at all.
        new Delete().from(ItemsInOrder.class).where("orders = ?", order.getId()).execute();
        try{
            //and if order have item in order, get row from databse and set him to new order object
            if(!element.getAsJsonObject().get("items_in_order").isJsonNull() || element.getAsJsonObject().get("items_in_order").isJsonArray()){
                JsonArray items_in_order = element.getAsJsonObject().get("items_in_order").getAsJsonArray();
                // Items are saved in array order, which the dependent item lookup below relies on.
                for(int i = 0; i < items_in_order.size(); i++){
                    //get the next item in order from items in order array
                    JsonElement foo = items_in_order.get(i);
                    ItemsInOrder itemsInOrder = new ItemsInOrder();
                    //set item order cloudId
                    itemsInOrder.setCloudId(foo.getAsJsonObject().get("id").getAsLong());
                    try {
                        //Get item object from local database and set to item item order
                        itemsInOrder.setItem((Items) new Select().from(Items.class)
                                .where("cloud_id = ?", foo.getAsJsonObject().get("item_id").getAsLong())
                                .executeSingle());
                    } catch (UnsupportedOperationException e) {
                        itemsInOrder.setItem(null);
                    } catch (NumberFormatException e) {
                        itemsInOrder.setItem(null);
                    }
                    //set item order amount
                    itemsInOrder.setAmount(foo.getAsJsonObject().get("amount").getAsDouble());

                    // A missing or json null value stores 0.
                    try{
                        itemsInOrder.setShippingToPrinter(foo.getAsJsonObject().get("shipping_to_printer").getAsDouble());
                    }catch (NullPointerException | UnsupportedOperationException e){
                        itemsInOrder.setShippingToPrinter(0.0);
                    }

                    try{
                        itemsInOrder.setPrinter(foo.getAsJsonObject().get("printer_id").getAsInt());
                    }catch (NullPointerException | UnsupportedOperationException e){
                        itemsInOrder.setPrinter(0);
                    }

                    try{
                        itemsInOrder.setNote(foo.getAsJsonObject().get("note").getAsString());
                    }catch (UnsupportedOperationException e){
                        itemsInOrder.setNote("");
                    }
                    // The parent item is looked up by cloud id among rows already saved. This
                    // order's own rows were deleted above, so a parent within this order is found
                    // only if it comes earlier in the array. Any runtime failure leaves the link
                    // unset and keeps the loop going.
                    try {
                        itemsInOrder.setDependent_item((ItemsInOrder) new Select().from(ItemsInOrder.class)
                                .where("cloud_id = ?", foo.getAsJsonObject().get("dependent_item_id").getAsInt())
                                .executeSingle());
                    }catch (RuntimeException e){

                    }
                    try {
                        //set item order discount reason in new order
                        itemsInOrder.setNameOfDiscount(foo.getAsJsonObject().get("discount_reason").getAsString());
                    } catch (UnsupportedOperationException e) {
                        itemsInOrder.setNameOfDiscount("");
                    }
                    try{
                        //set item order discount percentage in new order
                        itemsInOrder.setDiscount(foo.getAsJsonObject().get("discount").getAsDouble());
                    }catch (NumberFormatException | UnsupportedOperationException e){
                        itemsInOrder.setDiscount(0.0);
                    }
                    try{
                        //set item order discount amount in new order
                        itemsInOrder.setDiscount_in_amount(foo.getAsJsonObject().get("discount_in_amount").getAsDouble());
                    }catch (NumberFormatException | UnsupportedOperationException e){
                        itemsInOrder.setDiscount_in_amount(0.0);
                    }
                    try {
                        //set item order name
                        itemsInOrder.setName(foo.getAsJsonObject().get("name").getAsString());
                    } catch (UnsupportedOperationException e) {
                        itemsInOrder.setName("");
                    }

                    // price_before_discount is stored first. The final price is reworked further
                    // down, after the modifiers are saved.
                    try {
                        //set item order price

                        itemsInOrder.setPrice(Double.parseDouble(String.valueOf(foo.getAsJsonObject().get("price_before_discount").getAsDouble())));
                    } catch (UnsupportedOperationException | NullPointerException e) {
                        itemsInOrder.setPrice(0.0);
                    }
                    try{
                        //set tax object, make queary to local databse and select tax object where input parametr == tax cloudid
                        itemsInOrder.setTax((Taxes) new Select().from(Taxes.class)
                                .where("cloudId = ?", foo.getAsJsonObject().get("tax_id").getAsLong())
                                .executeSingle());
                    }catch (UnsupportedOperationException e){
                        itemsInOrder.setTax(null);
                    }

                    //set the order the item order belongs to
                    itemsInOrder.setOrders(order);
                    // Saved before the modifiers so it has a local id for the modifier rows to
                    // reference.
                    itemsInOrder.save();

                    try{
                        //pull off modifiers from item object pulled of item order
                        JsonArray modifiers = foo.getAsJsonObject().get("modifiers").getAsJsonArray();
                        // Clears this item's modifier rows before adding the ones from json. A
                        // missing modifiers key throws before this delete, and the catch below
                        // leaves the item without modifiers.
                        new Delete().from(ModifierItemOrder.class).where("item_order=" + itemsInOrder.getId()).execute();
                        for(int j = 0; j < modifiers.size(); j++){
                            //get the next modifier json object
                            JsonElement bar = modifiers.get(j);
                            //make modifyer object
                            ModifierItemOrder modifierItemOrder = new ModifierItemOrder();
                            //and set to thid object cloudId from modifier json object
                            modifierItemOrder.setCloudId(bar.getAsJsonObject().get("id").getAsLong());
                            //set to modifier object and itemorder from which modifier comes from
                            modifierItemOrder.setItemOrder(itemsInOrder);
                            //set the modifier from local database by its cloud id
                            modifierItemOrder.setModifier((Modifier) new Select().from(Modifier.class)
                                    .where("cloud_id = ?", bar.getAsJsonObject().get("modifier_id").getAsInt())
                                    .executeSingle());
                            //make modifier save
                            modifierItemOrder.save();
                        }
                    }catch (NullPointerException e){

                    }
                    // Runs after this item's modifier rows are saved, so the price is reworked
                    // with them in place and the row is saved again. It also runs when the
                    // modifiers key was missing.
                    itemsInOrder.setPrice(itemsInOrder.getPriceWithoutModifier(false) - itemsInOrder.getModifiersExtraPrice());
                    itemsInOrder.save();


                }
            }
        }catch (NullPointerException e){

        }
        try {
            if(!element.getAsJsonObject().get("payments").isJsonNull()) {
                JsonArray payments = element.getAsJsonObject().get("payments").getAsJsonArray();
                // Unlike items, payments are replaced only when the key holds a non-null value. A
                // missing key throws before this delete, and the old rows are kept.
                new Delete().from(PaymentsInOrders.class).where("orders=" + order.getId()).execute();
                for (int i = 0; i < payments.size(); i++) {
                    JsonElement foo = payments.get(i);
                    String date = foo.getAsJsonObject().get("date").getAsString();
                    // Parsed in the device's default time zone and stored as epoch milliseconds. A
                    // parse failure stops the loop: rows saved before it stay, the rest are
                    // skipped, and the old rows are already gone.
                    Date acceptedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);

                    PaymentsInOrders paymentsInOrders = new PaymentsInOrders();
                    paymentsInOrders.setCloud_id(foo.getAsJsonObject().get("id").getAsLong());
                    paymentsInOrders.setDate(acceptedTime.getTime());
                    paymentsInOrders.setPayment((PaymentOptions) new Select().from(PaymentOptions.class)
                            .where("cloudId = ?", foo.getAsJsonObject().get("payment_id").getAsLong())
                            .executeSingle());

                    // The order is linked before save, so every payment row points to the order
                    // saved above.
                    paymentsInOrders.setOrder(order);

                    foo = foo.getAsJsonObject();

                    paymentsInOrders.setAmount(foo.getAsJsonObject().get("amount").getAsDouble());
                    paymentsInOrders.setReceivedAmount(foo.getAsJsonObject().get("amount_received").getAsDouble());
                    paymentsInOrders.setTipAmount(foo.getAsJsonObject().get("amount_tip").getAsDouble());

                    paymentsInOrders.setCurrency((ExchangeRates) new Select().from(ExchangeRates.class)
                            .where("cloudId = ?", foo.getAsJsonObject().get("currency_id").getAsLong())
                            .executeSingle());

                    paymentsInOrders.setBatch_number(JsonUtils.ifNullString(foo.getAsJsonObject().get("batch_number"), ""));
                    paymentsInOrders.setTransaction_id(JsonUtils.ifNullString(foo.getAsJsonObject().get("transaction_id"), ""));
                    paymentsInOrders.setTerminal_id(JsonUtils.ifNullString(foo.getAsJsonObject().get("terminal_id"), ""));
                    paymentsInOrders.setCard_type(JsonUtils.ifNullString(foo.getAsJsonObject().get("card_type"), ""));
                    paymentsInOrders.setCard_number(JsonUtils.ifNullString(foo.getAsJsonObject().get("card_number"), ""));
                    paymentsInOrders.setAid_identifier(JsonUtils.ifNullString(foo.getAsJsonObject().get("aid_identifier"), ""));
                    paymentsInOrders.setAuthorization_code(JsonUtils.ifNullString(foo.getAsJsonObject().get("authorization_code"), ""));
                    paymentsInOrders.setPresentationMode(JsonUtils.ifNullString(foo.getAsJsonObject().get("presentation_mode"), ""));
                    paymentsInOrders.setSequenceNumber(JsonUtils.ifNullString(foo.getAsJsonObject().get("sequence_number"), ""));
                    paymentsInOrders.setMerchantId(JsonUtils.ifNullString(foo.getAsJsonObject().get("merchant_id"), ""));
                    paymentsInOrders.setTransactionType(JsonUtils.ifNullString(foo.getAsJsonObject().get("transaction_type"), ""));
                    paymentsInOrders.setRequest(JsonUtils.ifNullString(foo.getAsJsonObject().get("request"), ""));
                    paymentsInOrders.setResponse(JsonUtils.ifNullString(foo.getAsJsonObject().get("response"), ""));
                    // Only 1 counts as a reversal; any other number reads as false.
                    paymentsInOrders.setReversal(foo.getAsJsonObject().get("reversal").getAsInt() == 1);
                    paymentsInOrders.setStatusCode(JsonUtils.ifNullString(foo.getAsJsonObject().get("status_code"), ""));
                    paymentsInOrders.setPrintText(JsonUtils.ifNullString(foo.getAsJsonObject().get("print_text"), ""));

                    paymentsInOrders.save();

                }
            }
        }catch (NullPointerException e){

        } catch (ParseException e) {

        }

        try {
            if(!element.getAsJsonObject().get("coupons").isJsonNull()) {
                JsonArray coupons = element.getAsJsonObject().get("coupons").getAsJsonArray();
                // Same replacement rule as payments: old coupons are removed only when the key
                // holds a value.
                new Delete().from(Coupons.class).where("orders=" + order.getId()).execute();
                for (int i = 0; i < coupons.size(); i++) {
                    JsonElement foo = coupons.get(i);
                    String date = foo.getAsJsonObject().get("add_time").getAsString();
                    // Same format and time zone as payment dates. A parse failure stops the
                    // remaining coupons.
                    Date acceptedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);

                    Coupons coupon = new Coupons();
                    // A json null coupon id leaves the coupon's cloud id unset.
                    if(!foo.getAsJsonObject().get("coupon_id").isJsonNull())
                        coupon.setCloudId(foo.getAsJsonObject().get("coupon_id").getAsLong());

                    coupon.setAddTime(acceptedTime.getTime());
                    coupon.setOrder(order);
                    coupon.setAmount(foo.getAsJsonObject().get("amount").getAsDouble());
                    coupon.setSource(foo.getAsJsonObject().get("source").getAsString());
                    coupon.setName(foo.getAsJsonObject().get("name").getAsString());


                    coupon.save();

                }
            }
        }catch (NullPointerException e){

        } catch (ParseException e) {

        }


        // Returns the saved order. Its payments and coupons may be only partly written if reading
        // them stopped early.
        return order;
    }
}
