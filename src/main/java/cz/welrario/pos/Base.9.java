package cz.welrario.pos;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import cz.welrario.pos.dialog.LoadingDialog;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Base extends AppCompatActivity
{

    /**
     * Sent with every order request as last_invoice_id.
     */
    public static long pref_last_invoice_id;

    /**
     * Static, so the list is shared by every Base instance and every task. doInBackground clears
     * it on each run.
     */
    static ArrayList<ItemsInOrder> dataItemsInInvoice = new ArrayList<ItemsInOrder>();

    /**
     * Orders still in this status are never sent.
     */
    public static int STATUS_CREATE = 0;

    BaseInterface onExecuteListner;

    private Context context;

    protected LoadingDialog pDialog;


    /*
     * Gathers an order with its items, coupons, loyalty cards, payments and EET data into JSON
     * and hands it to sendOrderToBO.
     */
    class sendOrderToBo extends AsyncTask<Long, String, Boolean>
    {

        protected Orders order;
        protected Boolean force;

        /**
         * force is unboxed in doInBackground, so it must not be null. True sends the order even
         * without a shift that has a cloud id.
         */
        public sendOrderToBo(Orders order, Boolean force)
        {
            this.order = order;
            this.force = force;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(Long... protocol)
        {
            // Orders in the create state are only reported finished. Nothing is sent for them.
            if(order.getStatus() == STATUS_CREATE) // pokud je order ve stavu 0 nemam co dal provadet ... neni co do BO posilat
            {
                onExecuteListner.FinishTransaction(order);
                return true;
            }

            // Blok kodu ktery dosadi shiftId pokud je nullovy
            if (getBase().isActiveShiftModule()) {
                // A shift without a cloud id counts as missing and is replaced by the current
                // shift, so the order is attributed to the shift running when it is sent.
                if (order.getShift() == null || order.getShift().getCloudId() == 0) {
                    order.setShift(MyApplication.getCurrentShift());
                    order.save();
                }
            }

            // Without force, an order that still has no shift with a cloud id is skipped and stays
            // unlocked, so a later run can send it.
            if (!force) {
                if(getBase().isActiveShiftModule() && (order.getShift() == null || order.getShift().getCloudId() == 0)) // pokud neni vyplnena Shift a nema dostupny ID, do BO ji neposilame
                    return true;
            }

            // A second pass that finds the order already locked does not send it. It unlocks it,
            // flags it for resending and reports it finished, so the same order is never built
            // twice at once.
            if(order.isLocked()) // Pokud je objednavka zamknuta, vratime na ui neco a nechame ji proigrovat znovu
            {
                order.setLocked(false);
                order.setNeed_send_to_bo(true);
                order.save();
                onExecuteListner.FinishTransaction(order);
                return true;
            }

            // The lock is saved before any data is read, so another run started meanwhile takes
            // the branch above instead of sending a duplicate.
            order.setLocked(true);
            order.save();

            dataItemsInInvoice.clear();

            // Only top-level items are listed here. Items with dependent_item set are nested under
            // their parent further below.
            List<ItemsInOrder> items = new Select()
                    .from(ItemsInOrder.class)
                    .where("orders=" + order.getId())
                    .where("dependent_item IS NULL")
                    .execute();
            Iterator it = items.iterator();

            JsonObject jsonparam = new JsonObject();
            JsonObject jsonparamItem = new JsonObject();
            JsonObject jsonparamEet = new JsonObject();
            JsonArray jsonparamItems = new JsonArray();
            JsonArray jsonparamItemDependent = new JsonArray();
            JsonArray jsonparamCoupons = new JsonArray();
            JsonArray jsonparamLoyaltyCards = new JsonArray();
            JsonArray jsonparamPayments = new JsonArray();
            JsonArray jsonparamModifiers = new JsonArray();

            ItemsInOrder tempdata;
            while (it.hasNext())
            {
                tempdata = (ItemsInOrder) it.next();

                JsonObject tempJsonObjectItem = new JsonObject();

                // the modifiers query may fail, the item is sent without them
                try
                {
                    tempJsonObjectItem.addProperty("modifiers", tempdata.getModifiersIds());
                }
                catch(SQLiteException e)
                {

                }

                tempJsonObjectItem.addProperty("tax_id",  tempdata.getTax().getCloudId());
                tempJsonObjectItem.addProperty("id",  tempdata.getCloudId());
                tempJsonObjectItem.addProperty("tax_rate",  tempdata.getTax().getTax());
                if (tempdata.getItem() != null)
                {
                    // item_id is a string of the cloud id when a catalog item is linked, and the
                    // number 0 otherwise.
                    tempJsonObjectItem.addProperty("item_id", String.valueOf(tempdata.getItem().getCloud_id()));
                    if(tempdata.getItem().getElement() != null)
                    {
                        tempJsonObjectItem.addProperty("cost", tempdata.getItem().getElement().getCost());
                    }
                }
                else
                {
                    tempJsonObjectItem.addProperty("item_id", 0);
                }
                tempJsonObjectItem.addProperty("note", tempdata.getNote());
                tempJsonObjectItem.addProperty("price", tempdata.getPrice());
                tempJsonObjectItem.addProperty("amount", tempdata.getAmount());
                tempJsonObjectItem.addProperty("discountable", tempdata.isDiscountable());
                tempJsonObjectItem.addProperty("discount_reason", tempdata.getDiscountReason());
                tempJsonObjectItem.addProperty("discount", String.valueOf(tempdata.getDiscount()));
                tempJsonObjectItem.addProperty("price_before_discount",  String.valueOf(tempdata.getPrice_before_discount()));
                tempJsonObjectItem.addProperty("discount_in_amount", tempdata.getDiscount_in_amount());
                tempJsonObjectItem.addProperty("shipping_to_printer", tempdata.getShippingToPrinter());
                tempJsonObjectItem.addProperty("printer_id", tempdata.getPrinter());

                tempJsonObjectItem.addProperty("name",  String.valueOf(tempdata.getName()));

                // liability_tender_id is added only for a positive value. Zero means the item has
                // none.
                if (tempdata.getItem() != null && tempdata.getItem().getLiability_tender() > 0)
                {
                    tempJsonObjectItem.addProperty("liability_tender_id", tempdata.getItem().getLiability_tender());
                }


                // getLoyaltyCardUuid() must not return null, because isEmpty() is called on it.
                // Only status 1 orders with a card carry the card uuid on each item.
                if (order.getStatus() == 1 && !order.getLoyaltyCardUuid().isEmpty())
                {
                    tempJsonObjectItem.addProperty("loyalty_program", order.getLoyaltyCardUuid());
                }


                JsonArray jsonArrayItemDependent = new JsonArray();

                // Dependent items are sent only inside their parent's dependent_item array, never
                // as top-level items.
                List<ItemsInOrder> itemsDependent = new Select()
                        .from(ItemsInOrder.class)
                        .where("orders=" + order.getId())
                        .where("dependent_item="+tempdata.getId())
                        .execute();

                ItemsInOrder tempDependentItem;
                JsonObject jsonObjectDependentItem;
                for (ItemsInOrder itemsDependentData : itemsDependent)
                {
                    tempDependentItem = itemsDependentData;

                    jsonObjectDependentItem = new JsonObject();
                    jsonObjectDependentItem.addProperty("id",  tempDependentItem.getCloudId());
                    jsonObjectDependentItem.addProperty("tax_id",  tempDependentItem.getTax().getCloudId());
                    jsonObjectDependentItem.addProperty("tax_rate",  tempDependentItem.getTax().getTax());
                    if (tempDependentItem.getItem() != null)
                    {
                        jsonObjectDependentItem.addProperty("item_id", String.valueOf(tempDependentItem.getItem().getCloud_id()));
                    }
                    else
                    {
                        jsonObjectDependentItem.addProperty("item_id", 0);
                    }
                    jsonObjectDependentItem.addProperty("note", tempDependentItem.getNote());
                    jsonObjectDependentItem.addProperty("price", tempDependentItem.getPrice());
                    jsonObjectDependentItem.addProperty("amount", tempDependentItem.getAmount());
                    jsonObjectDependentItem.addProperty("discount_reason", tempDependentItem.getDiscountReason());
                    jsonObjectDependentItem.addProperty("discount",  String.valueOf(tempDependentItem.getDiscount()));
                    jsonObjectDependentItem.addProperty("price_before_discount",  String.valueOf(tempDependentItem.getPrice_before_discount()));
                    jsonObjectDependentItem.addProperty("discount_in_amount",  tempDependentItem.getDiscount_in_amount());
                    jsonObjectDependentItem.addProperty("shipping_to_printer",  tempDependentItem.getShippingToPrinter());
                    jsonObjectDependentItem.addProperty("printer_id", tempdata.getPrinter());
                    jsonObjectDependentItem.addProperty("name",  String.valueOf(tempDependentItem.getName()));

                    if (tempDependentItem.getItem() != null && tempDependentItem.getItem().getLiability_tender() > 0)
                    {
                        jsonObjectDependentItem.addProperty("liability_tender_id", tempDependentItem.getItem().getLiability_tender());
                    }

                    jsonArrayItemDependent.add(jsonObjectDependentItem);
                }
                tempJsonObjectItem.add("dependent_item",  jsonArrayItemDependent);

                jsonparamItems.add(tempJsonObjectItem);
            }
            // At most one card is sent, looked up by the order's card uuid. If no card matches,
            // loyalty_cards stays an empty array.
            if(order.getStatus() == 1)
            {
                LoyaltyProgramCard loyaltyCard = new Select()
                        .from(LoyaltyProgramCard.class)
                        .where("uniq=?", order.getLoyaltyCardUuid())
                        .executeSingle();

                if(loyaltyCard != null)
                {
                    // The card fields below are read only after checkStamps has been run for this
                    // order.
                    loyaltyCard.checkStamps(order);

                    JsonObject jsonObjectCard = new JsonObject();

                    jsonObjectCard.addProperty("card_uniq", loyaltyCard.getUniq());
                    jsonObjectCard.addProperty("card_stamps", loyaltyCard.getTempStamps());
                    jsonObjectCard.addProperty("card_rewards", loyaltyCard.getTempRewards());
                    jsonObjectCard.addProperty("added_stamps", loyaltyCard.getAddedStamps());
                    jsonObjectCard.addProperty("used_rewards", loyaltyCard.getUsedRewards());

                    jsonparamLoyaltyCards.add(jsonObjectCard);
                }
            }

            // coupons

            if (order.getStatus() != 4)
            {
                List<Coupons> coupons = new Select()
                        .from(Coupons.class)
                        .where("orders = ?", order.getId())
                        .execute();

                if (coupons != null)
                {
                    for (Coupons c : coupons)
                    {

                        // Set Date
                        long timestamp = c.getAddTime();

                        // Create a DateFormatter object for displaying date in specified format.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                        Date date = new java.util.Date(timestamp);

                        JsonObject jsonObjC = new JsonObject();
                        // coupon_id is added only for a positive cloud id. Zero or negative ids
                        // are sent without it.
                        if (c.getCloudId() != 0)
                        {
                            if (c.getCloudId() > 0)
                            {
                                jsonObjC.addProperty("coupon_id", String.valueOf(c.getCloudId()));
                            }
                        }
                        jsonObjC.addProperty("amount", String.valueOf(c.getAmount()));
                        jsonObjC.addProperty("name", String.valueOf(c.getName()));
                        jsonObjC.addProperty("source", c.getSource());
                        jsonObjC.addProperty("add_time", sdf.format(date));

                        jsonparamCoupons.add(jsonObjC);
                    }
                }
            }

            List<PaymentsInOrders> paymentsInOrders = new Select()
                    .from(PaymentsInOrders.class)
                    .where("orders = ?", order.getId())
                    .execute();

            for (PaymentsInOrders pIo : paymentsInOrders)
            {
                JsonObject jsonObjPs = new JsonObject();

                try
                {
                    long timestamp = pIo.getDate();

                    // Create a DateFormatter object for displaying date in specified format.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    Date date = new java.util.Date(timestamp);

                    jsonObjPs.addProperty("id", Utils.isStringNullSet(String.valueOf(pIo.getCloud_id()), "0"));
                    jsonObjPs.addProperty("payment_id", String.valueOf(pIo.getPayment().getCloudId()));
                    jsonObjPs.addProperty("amount", String.valueOf(pIo.getAmount()));
                    jsonObjPs.addProperty("amount_received", String.valueOf(pIo.getReceivedAmount()));
                    jsonObjPs.addProperty("amount_tip", String.valueOf(pIo.getTipAmount()));
                    jsonObjPs.addProperty("currency_id", String.valueOf(pIo.getCurrency().getCloudId()));
                    jsonObjPs.addProperty("exchange_rate", String.valueOf(pIo.getExchangeRate()));
                    jsonObjPs.addProperty("aid_identifier", Utils.isStringNullSet(pIo.getAid_identifier(), ""));
                    jsonObjPs.addProperty("receipt_number", Utils.isStringNullSet(pIo.getReceiptNumber(), ""));
                    jsonObjPs.addProperty("authorization_code", Utils.isStringNullSet(pIo.getAuthorization_code(), ""));
                    jsonObjPs.addProperty("batch_number", Utils.isStringNullSet(pIo.getBatch_number(), ""));
                    jsonObjPs.addProperty("card_number", Utils.isStringNullSet(pIo.getCard_number(), ""));
                    jsonObjPs.addProperty("card_type", Utils.isStringNullSet(pIo.getCard_type(), ""));
                    jsonObjPs.addProperty("date", Utils.isStringNullSet(sdf.format(date), ""));
                    jsonObjPs.addProperty("terminal_id", Utils.isStringNullSet(pIo.getTerminal_id(), ""));
                    jsonObjPs.addProperty("transaction_id", Utils.isStringNullSet(pIo.getTransaction_id(), ""));
                    jsonObjPs.addProperty("presentation_mode", Utils.isStringNullSet(pIo.getPresentationMode(), ""));
                    jsonObjPs.addProperty("sequence_number", Utils.isStringNullSet(pIo.getSequenceNumber(), ""));
                    jsonObjPs.addProperty("merchant_id", Utils.isStringNullSet(pIo.getMerchantId(), ""));
                    jsonObjPs.addProperty("transaction_type", Utils.isStringNullSet(pIo.getTransactionType(), ""));
                    jsonObjPs.addProperty("print_text", Utils.isStringNullSet(pIo.getPrintText(), ""));
                    jsonObjPs.addProperty("request", Utils.isStringNullSet(pIo.getRequest(), ""));
                    jsonObjPs.addProperty("response", Utils.isStringNullSet(pIo.getResponse(), ""));
                    jsonObjPs.addProperty("status_code", Utils.isStringNullSet(pIo.getStatusCode(), ""));
                    jsonObjPs.addProperty("reversal", pIo.getReversal() ? 1 : 0);
                    jsonObjPs.addProperty("pin_ok", pIo.isPinOk() ? 1 : 0);

                    // The employee for a payment is chosen in this order: the payment's employee,
                    // then the order's, then the logged-in employee. If none is known, the field
                    // is omitted.
                    if (pIo.getEmployee() != null)
                    {
                        jsonObjPs.addProperty("employee_id", pIo.getEmployee().getCloudId());
                    }
                    else
                    {
                        if (order.getEmployee() != null)
                        {
                            jsonObjPs.addProperty("employee_id", order.getEmployee().getCloudId());
                        }
                        else
                        {
                            if (getLoggedEmployee() != null)
                            {
                                jsonObjPs.addProperty("employee_id", getLoggedEmployee().getCloudId());
                            }
                        }
                    }

                    jsonparamPayments.add(jsonObjPs);
                }
                catch( NullPointerException e )
                {
                    Sentry.captureMessage("PaymentsInOrders send error "+e.getMessage());
                }
            }

            try
            {

                long timestamp = order.getDate_of_created();

                // Create a DateFormatter object for displaying date in specified format.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                Date date = new java.util.Date(timestamp);

                long stamp = order.getDate_of_last_changed();

                // Create a DateFormatter object for displaying date in specified format.
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                Date timestampDate = new java.util.Date(stamp);

                long dateOfPaid = order.getDate_of_paid();

                // Create a DateFormatter object for displaying date in specified format.
                SimpleDateFormat sdfPaid = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                Date dateOfPaidDate = new java.util.Date(dateOfPaid);

                if (order.getShift() != null)
                {
                    jsonparam.addProperty("shift_id", order.getShift().getCloudId());
                }

                if(order.getEmployee() != null)
                {
                    jsonparam.addProperty("employee_id", order.getEmployee().getCloudId());
                }

                jsonparam.addProperty("invoice_id", String.valueOf(order.getInvoiceId()));

                if (order.getCloudId() > 0)
                {
                    jsonparam.addProperty("id", String.valueOf(order.getCloudId()));
                }

                jsonparam.addProperty("uuid", String.valueOf(order.getUuid()));
                jsonparam.addProperty("note", String.valueOf(order.getRealName()));
                jsonparam.addProperty("total_accepted", order.getCostTotal());

                if (order.getPayment_option() != null)
                {
                    jsonparam.addProperty("payment_id", order.getPayment_option().getCloudId());

                    // rounded is sent only for cash tenders as the rounding difference. For
                    // example, a total of 99.6 rounded to 100 gives 0.4.
                    if (order.getPayment_option().getCash_tender())
                    {
                        jsonparam.addProperty("rounded", order.getRoundedCost() - order.getCostTotal());
                    }
                }

                jsonparam.addProperty("date_of_created", String.valueOf(sdf.format(date)));

                // A paid date of 0 or less means not paid, and the field is left out. The pickup
                // date below follows the same rule.
                if (dateOfPaid > 0)
                {
                    jsonparam.addProperty("date_of_paid", String.valueOf(sdfPaid.format(dateOfPaidDate)));
                }

                if (order.getDate_of_pickup() > 0)
                {
                    jsonparam.addProperty("date_of_pickup", String.valueOf(sdf.format(new Date(order.getDate_of_pickup()))));
                }

                jsonparam.addProperty("date_of_last_changed", String.valueOf(timestampFormat.format(timestampDate)));
                jsonparam.addProperty("discount", String.valueOf(order.getDiscount()));
                jsonparam.addProperty("discount_reason", String.valueOf(order.getDiscount_reason()));
                if(order.getDiscount_id() != null)
                {
                    jsonparam.addProperty("discount_id", order.getDiscount_id());
                }

                jsonparam.addProperty("status_id", order.getStatus());

                if (order.getDependentOrder() != null)
                {
                    // The parent order must already have a cloud id, because only that id can be
                    // sent. Until then this order is unlocked, flagged for resending and left
                    // unsent, even though the items, coupons and payments are already built.
                    if (order.getDependentOrder().getCloudId() == 0)
                    {
                        order.setLocked(false);
                        order.setNeed_send_to_bo(true);
                        order.save();
                        onExecuteListner.FinishTransaction(order);
                        return true;
                    }
                    jsonparam.addProperty("dependent_order_id", order.getDependentOrder().getCloudId());
                }

                // blok kodu pro objednavkove EET
                jsonparam.addProperty("eet", order.getNeed_send_to_eet() ? 1 : 0);

                // Modifiers travel per item in each item's modifiers property. The top-level
                // modifiers array below is never filled here.
                jsonparam.addProperty("modifiers_unified", 1);

                jsonparam.addProperty("street", order.getStreet());
                jsonparam.addProperty("city", order.getCity());
                jsonparam.addProperty("postcode", order.getPostcode());
                jsonparam.addProperty("city", order.getEmail());
                jsonparam.addProperty("city", order.getPhone());
                jsonparam.addProperty("delivery_note", order.getNote());
                jsonparam.addProperty("city", order.getCity());
                jsonparam.addProperty("city", order.getCity());

                // getFik() and getPkp() must not return null. EET fields are sent only when at
                // least one of these codes exists. Otherwise eet is an empty object.
                if(!order.getFik().isEmpty() || !order.getPkp().isEmpty())
                {
                    jsonparamEet.addProperty("fik", order.getFik());
                    jsonparamEet.addProperty("bkp", order.getBkp());
                    jsonparamEet.addProperty("pkp", order.getPkp());
                    jsonparamEet.addProperty("rezim", order.getRezim());
                    jsonparamEet.addProperty("dic_popl", order.getDic_popl());
                    jsonparamEet.addProperty("id_provoz", order.getId_provoz());
                    jsonparamEet.addProperty("id_pokl", order.getId_pokl());
                }

                if(order.getEet_date() > 0)
                {
                    jsonparamEet.addProperty("id_pokl", order.getId_pokl());
                }

                // blok kodu pro objednavkove EET
                if(order.getNeed_send_to_eet())
                    jsonparam.addProperty("eet", 1);

                if(order.getCustomer() != null)
                {
                    jsonparam.addProperty("customer_id", order.getCustomer().getCustomerId());
                }

                if(order.getTable() != null)
                {
                    jsonparam.addProperty("table_id", order.getTable().getCloud_id());
                }
            }
            catch (Exception ex)
            {
                Sentry.captureException(ex);
            }

            // root request object
            JsonObject requestParams = new JsonObject();
            requestParams.add("order", jsonparam);
            requestParams.add("items", jsonparamItems);
            requestParams.add("coupons", jsonparamCoupons);
            requestParams.add("payments", jsonparamPayments);
            requestParams.add("loyalty_cards", jsonparamLoyaltyCards);
            requestParams.add("modifiers", jsonparamModifiers);
            requestParams.add("eet", jsonparamEet);
            // The static pref_last_invoice_id goes with every request, whatever order is being
            // sent.
            requestParams.addProperty("last_invoice_id", pref_last_invoice_id);

            // The flag is set and saved before the request goes out. It is only cleared if
            // sendOrderToBO or its result changes it.
            order.setNeed_send_to_bo(true);
            order.save();

            // The whole request, including terminal request and response texts of payments, is
            // written to the log.
            SentryLogcatAdapter.e("RESTAPI REQUEST", requestParams.toString());

            sendOrderToBO(order, requestParams);

            // False keeps onPostExecute from calling FinishTransaction once the request has been
            // handed to sendOrderToBO.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // FinishTransaction runs here only for results where nothing was handed to
            // sendOrderToBO.
            if(result)
                onExecuteListner.FinishTransaction(order);

            ((MyApplication) context.getApplicationContext()).cancelNotificationIcon(8);
            pDialog.dismiss();

        }

    }
}
