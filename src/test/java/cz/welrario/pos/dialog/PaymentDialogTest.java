package cz.welrario.pos.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.nexgo.smartconnect.ISmartconnectService;
import cn.nexgo.smartconnect.listener.IInquireResultListener;
import cn.nexgo.smartconnect.listener.IStateResultListener;
import cn.nexgo.smartconnect.listener.ITransactionRegisterListener;
import cn.nexgo.smartconnect.listener.ITransactionResultListener;
import cn.nexgo.smartconnect.model.InquireResultEntity;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sumup.merchant.reader.api.SumUpPayment;
import com.sumup.merchant.reader.models.TransactionInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cz.welrario.pos.AppTestRunner;
import cz.welrario.pos.Base;
import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.R;
import cz.welrario.pos.checks.ChecksFragment;
import cz.welrario.pos.customerDisplay.sunmiSecondary.TextDisplay;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.testing.BackofficeStandIn;
import cz.welrario.pos.testing.Till;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/** Paying an order in PaymentDialog, opened by the cash desk's Pay button, with cash, credit and the terminals' stand-ins. */
@RunWith(AppTestRunner.class)
public class PaymentDialogTest {
    /**
     * Cash desk activity built by `pay`; `done` and the autoclick test deliver the payment result
     * back to it.
     */
    MainBackofficeActivity till;
    Intent payIntent;
    PaymentDialog pd;
    Orders order;
    Process device;
    File deviceLog;

    @Before
    public void signIn() {
        Till.signIn();
    }

    @After
    public void stopDevice() throws InterruptedException {
        // Waits for the port to close, so that the next test's stand-in is not answered by this one.
        if (device != null) device.destroyForcibly().waitFor();
    }

    void terminal(String mode, int port, String... refused) throws Exception {
        Base base = new Base(RuntimeEnvironment.getApplication(), "");
        base.setPaymentTerminalIP("127.0.0.1");
        base.setPaymentTerminalPort(port);
        // Two slots for mode and port come first, then the refused values are copied in after
        // them.
        String[] args = new String[refused.length + 2];
        args[0] = mode;
        args[1] = String.valueOf(port);
        System.arraycopy(refused, 0, args, 2, refused.length);
        deviceLog = File.createTempFile(mode, ".log");
        deviceLog.deleteOnExit();
        device = Till.device(deviceLog, args);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    String deviceLog() throws Exception {
        return new String(Files.readAllBytes(deviceLog.toPath()), "UTF-8");
    }

    void pay(int espressos) {
        pay(Till.order(espressos));
    }

    /** The cash desk with the order open, its Pay button, and the payment screen it starts. */
    void pay(Orders open) {
        order = open;
        // Must be set before the activity is built, because the cash desk reads it during setup to
        // open this order.
        ChecksFragment.pendingOrderIdForCashdesk = order.getId();
        till = Robolectric.buildActivity(MainBackofficeActivity.class).setup().get();
        till.findViewById(R.id.gotopay).performClick();
        // Robolectric does not launch the started activity, so the intent is captured here. It is
        // then used to build the payment screen and later to hand its result back to the cash
        // desk.
        payIntent = shadowOf(till).getNextStartedActivity();
        pd = Robolectric.buildActivity(PaymentDialog.class, payIntent).setup().get();
    }

    void choose(long cloudId) {
        choose(cloudId, R.id.payment_linear);
    }

    /** Taps the row of a method (or one of its note buttons); a second past the last tap, as the list's double-tap guard wants. */
    void choose(long cloudId, int button) {
        // Advances the main looper's clock by one second, so a tap right after the previous one is
        // not dropped as a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = pd.findViewById(R.id.listviewPaymentSelect);
        // Finds the row by the method's cloud id; a method missing from the list fails the test
        // with an AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((PaymentOptions) list.getAdapter().getItem(i)).getCloudId() == cloudId) {
                // Passing a null convertView inflates a fresh row. The click goes through the
                // listener the adapter sets on that row.
                list.getAdapter().getView(i, null, list).findViewById(button).performClick();
                return;
            }
        }
        throw new AssertionError("no method " + cloudId);
    }

    /** Taps a view the user can see. */
    void click(int id) {
        // isShown also checks every ancestor, so tapping a button on a hidden screen fails the
        // test instead of firing silently.
        assertTrue(pd.findViewById(id).isShown());
        pd.findViewById(id).performClick();
    }

    Orders saved() {
        // Reloads the order from the database, so the assertions see what the screen saved and not
        // the in-memory object.
        return new Select().from(Orders.class).where("id=?", order.getId()).executeSingle();
    }

    JsonObject channel() {
        return BackofficeStandIn.state().getAsJsonArray("channels").get(0).getAsJsonObject();
    }

    /** The payment screen failed: its message, and the order still owes everything. */
    void failedWith(String message) throws Exception {
        // 90 is the full price of the two-espresso order (45 each), and status 2 is what an order
        // that is still unpaid keeps here.
        Till.until(() -> shown(R.id.anFailed));
        assertEquals(message, text(R.id.tvPaymentState));
        assertEquals(90.0, saved().getNeedAmountToPaid(), 0.001);
        assertEquals(2, saved().getStatus());
    }

    String text(int id) {
        return ((TextView) pd.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return pd.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String string(int id) {
        return pd.getString(id);
    }

    PaymentsInOrders payment() {
        // The newest payment row of the order, including rows flagged as reversals.
        return new Select().from(PaymentsInOrders.class).where("orders=?", order.getId()).orderBy("id DESC").executeSingle();
    }

    /** Done on the receipt screen; the cash desk gets the result and closes the order. */
    void done() {
        click(R.id.buttonPaymentFinish);
        // The screen must end with RESULT_OK; Robolectric does not route that result, so it is
        // delivered to the cash desk by hand.
        assertEquals(Activity.RESULT_OK, shadowOf(pd).getResultCode());
        shadowOf(till).receiveResult(payIntent, Activity.RESULT_OK, null);
    }

    /** The upload that follows a payment saves the order again; it ends here, not in the next test's database. */
    void uploadEnds() throws InterruptedException {
        // A cloud id other than 0 and no lock mean the upload has stored its answer, so the test
        // does not finish while the upload is still writing.
        Till.until(() -> {
            Orders o = saved();
            return o.getCloudId() != 0 && !o.isLocked();
        });
    }

    JsonObject uploaded() {
        for (JsonElement o : channel().getAsJsonArray("orders")) {
            // Matches the upload by order uuid. It returns null while the order has not arrived,
            // which lets `Till.until` poll on it.
            if (order.getUuid().equals(o.getAsJsonObject().getAsJsonObject("order").get("uuid").getAsString())) return o.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void cashTenderedOnTheKeypadGivesChangeAndClosesTheOrder() throws Exception {
        pay(2);
        // Method 1 is the one these tests drive through the amount keypad and the note buttons.
        choose(1);
        assertTrue(shown(R.id.SetAmount));
        // Focuses the amount field, types 2, 0, 0 for 200 Kč, then processes it; the change is 200
        // − 90 = 110.
        for (int key : new int[]{R.id.etAmountReceived, R.id.btnTwo, R.id.btnZero, R.id.btnZero, R.id.goToProcess}) click(key);
        assertTrue(shown(R.id.Receipt));
        assertEquals("110,00 Kč vrátit", text(R.id.tvPaymentReturnText));
        assertEquals("z 200,00 Kč", text(R.id.tvPaymentReturnAdditionalText));
        PaymentsInOrders cash = payment();
        assertEquals(90.0, cash.getAmount(), 0.001);
        assertEquals(200.0, cash.getReceivedAmount(), 0.001);
        done();
        // Status 1 after Done, against the 2 that `failedWith` expects for an unpaid order.
        assertEquals(1, saved().getStatus());
        assertTrue(saved().getNeed_send_to_bo());
        uploadEnds();
    }

    @Test
    public void splitInTwoPaysHalfByExternalCardAndHalfByAPresetNote() throws Exception {
        pay(2);
        click(R.id.buttonSplit);
        // Splitting the 90 Kč order in two makes each payment 45 Kč.
        click(R.id.splitByTwoTimes);
        assertEquals("45,00 Kč", text(R.id.tvHeader));
        // Method 2 takes the whole 45 Kč part at once, with no amount typed in.
        choose(2);
        assertEquals("Zaplaceno 45,00 Kč", text(R.id.tvPaymentReturnAdditionalText));
        // The finish area stays hidden while the second half is still owed.
        assertFalse(shown(R.id.paymentFinish));
        click(R.id.buttonNextPayment);
        // A 100 Kč note against the remaining 45 Kč leaves 100 − 45 = 55 to return.
        choose(1, R.id.pay100);
        assertEquals("55,00 Kč vrátit", text(R.id.tvPaymentReturnText));
        done();
        assertEquals(1, saved().getStatus());
        // Only the rows with reversal=0 are counted, that is, the two halves actually paid.
        assertEquals(2, new Select().from(PaymentsInOrders.class).where("orders=? AND reversal=0", order.getId()).count());
        uploadEnds();
    }

    @Test
    public void splitItemsPaysTheMovedEspressoAsAnOrderOfItsOwn() throws Exception {
        pay(2);
        click(R.id.buttonSplitOrder);
        ListView lines = pd.findViewById(R.id.listviewSplitOrder);
        // Moves the first line's espresso into the new part, so the part costs 45 Kč.
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.inCart).performClick();
        assertEquals("45,00 Kč", text(R.id.buttonSplitFinish));
        click(R.id.buttonSplitFinish);
        choose(1, R.id.pay100);
        // Next payment, then Continue, returns to the rest of the order for its own 45 Kč payment.
        click(R.id.buttonNextPayment);
        click(R.id.buttonContinue);
        choose(1, R.id.pay100);
        done();
        // Waits until the channel holds three orders. Entries 1 and 2 are then each checked for
        // status 1, one item and a 45 Kč payment; entry 0 is not checked.
        Till.until(() -> channel().getAsJsonArray("orders").size() == 3);
        for (int i = 1; i < 3; i++) {
            JsonObject sent = channel().getAsJsonArray("orders").get(i).getAsJsonObject();
            assertEquals(1, sent.getAsJsonObject("order").get("status_id").getAsInt());
            assertEquals(1.0, sent.getAsJsonArray("items").get(0).getAsJsonObject().get("amount").getAsDouble(), 0.001);
            assertEquals(45.0, sent.getAsJsonArray("payments").get(0).getAsJsonObject().get("amount").getAsDouble(), 0.001);
        }
    }

    @Test
    public void systemBackOnTheSplitScreenKeepsTheWholeOrder() {
        pay(2);
        int orders = new Select().from(Orders.class).count();
        click(R.id.buttonSplitOrder);
        ListView lines = pd.findViewById(R.id.listviewSplitOrder);
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.inCart).performClick();
        // The first back press leaves the split screen for the method list, and the second closes
        // the payment screen.
        pd.onBackPressed();
        assertTrue(shown(R.id.listviewPaymentSelect));
        pd.onBackPressed();
        assertTrue(pd.isFinishing());
        // The 90 Kč total and an unchanged order count show that the item moved to the split was
        // not kept.
        assertEquals(90.0, saved().getCostTotal(), 0.001);
        assertEquals(orders, new Select().from(Orders.class).count());
    }

    @Test
    public void withoutAnOrderOrWithNothingToPayTheScreenCloses() {
        Intent noOrder = new Intent(RuntimeEnvironment.getApplication(), PaymentDialog.class).putExtra("order_id", -1L);
        // An order id of -1 finds no order, so the screen finishes already during create.
        assertTrue(Robolectric.buildActivity(PaymentDialog.class, noOrder).create().destroy().get().isFinishing());

        // An order with no espressos owes nothing, so the receipt shows at once, and back then
        // closes the screen.
        order = Till.order(0);
        pd = Robolectric.buildActivity(PaymentDialog.class, new Intent(noOrder).putExtra("order_id", order.getId())).setup().get();
        assertTrue(shown(R.id.Receipt));
        pd.onBackPressed();
        assertTrue(pd.isFinishing());
    }

    @Test
    public void customerCreditIsReloadedDeclinesTooMuchAndPaysHalf() throws Exception {
        Customers marie = new Customers();
        marie.setCustomerId(201);
        marie.setFullName("Marie Dvořáková");
        marie.setEmail("");
        marie.save();
        // 12 espressos cost 540 Kč, more than the customer's 500 Kč credit, so method 7 is
        // declined and the balance is shown.
        order = Till.order(12);
        order.setCustomer(marie);
        order.save();
        pay(order);
        choose(7);
        Till.until(() -> shown(R.id.anFailed));
        assertEquals(string(R.string.DECLINED), text(R.id.tvPaymentState));
        assertEquals(String.format(string(R.string.BalanceOfCustomerCreditIs), "500,00 Kč"), text(R.id.tvPaymentResponseAdditionalInfo));
        click(R.id.buttonBack);
        click(R.id.buttonSplit);
        // Half of 540 is 270, which the credit covers: 500 − 270 leaves 230.
        click(R.id.splitByTwoTimes);
        choose(7);
        Till.until(() -> shown(R.id.Receipt));
        // Reloads the customer from the database to read the credit left after the payment.
        assertEquals(230.0, new Select().from(Customers.class).where("customerId=?", 201).<Customers>executeSingle().getCredit(), 0.001);
        click(R.id.buttonNextPayment);
        // Method 2 pays the other 270 Kč half.
        choose(2);
        done();
        Till.until(() -> uploaded() != null);
        JsonObject customer = null;
        // Picks the uploaded customer with id 201 and leaves it null if absent; the assertion
        // below then fails with a NullPointerException.
        for (JsonElement c : channel().getAsJsonArray("customers")) if (c.getAsJsonObject().get("id").getAsInt() == 201) customer = c.getAsJsonObject();
        assertEquals(230.0, customer.get("credit").getAsDouble(), 0.001);
    }

    @Test
    public void gpeCardPaymentCompletesTheOrderAndUploadsIt() throws Exception {
        terminal("gpe", 27612);
        Till.method(12, "Karta GPE");
        // With a 2000 ms done-transaction autoclick, the screen closes on its own, which is why
        // this test waits for it to finish instead of calling `done()`.
        prefs().edit().putLong("pref_timer_done_transaction_autoclick", 2000).commit();
        pay(2);
        choose(12);
        // Back while the terminal is working only shows the cancel-on-terminal toast; the payment
        // still completes below.
        pd.onBackPressed();
        assertEquals(string(R.string.CancelDoOnPaymentTerminal), ShadowToast.getTextOfLatestToast());
        Till.until(() -> shown(R.id.Receipt));
        assertEquals(string(R.string.APPROVED), text(R.id.tvPaymentReturnText));
        PaymentsInOrders card = payment();
        assertFalse(card.getReversal());
        assertEquals("STANDIN1", card.getTerminal_id());

        // The autoclick has finished the screen; its result is handed to the cash desk by hand, as
        // in `done()`.
        Till.until(pd::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pd).getResultCode());
        shadowOf(till).receiveResult(payIntent, Activity.RESULT_OK, null);
        Till.until(() -> uploaded() != null);
        JsonObject sent = uploaded();
        assertEquals(1, sent.getAsJsonObject("order").get("status_id").getAsInt());
        JsonObject paid = sent.getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals("12", paid.get("payment_id").getAsString());
        assertEquals(90.0, paid.get("amount").getAsDouble(), 0.001);
        assertEquals(card.getAuthorization_code(), paid.get("authorization_code").getAsString());
        // The uploaded receipt text carries the amount line for 90.00 CZK.
        assertTrue(paid.get("print_text").getAsString().contains("CASTKA 90.00 CZK"));
        assertEquals(1, saved().getStatus());
    }

    @Test
    public void csobDeclinedCardLeavesTheOrderUnpaidWithTheTerminalsMessage() throws Exception {
        // The refused value given here is "90", matching the order's 90 Kč; the test expects a
        // decline with the terminal's own message.
        terminal("csob", 27613, "90");
        Till.method(13, "Karta ČSOB");
        pay(2);
        choose(13);
        failedWith("ZAMITNUTO - NEDOSTATEK PROSTREDKU");
        assertEquals(string(R.string.TryAgain), text(R.id.buttonContinue));
        // The failed attempt still leaves a payment row, flagged as a reversal.
        assertTrue(payment().getReversal());
    }

    @Test
    public void csobSignatureRefusedReversesThePaymentOnTheTerminal() throws Exception {
        terminal("csob", 27614, "s90");
        Till.method(13, "Karta ČSOB");
        pay(2);
        choose(13);
        Till.until(() -> shown(R.id.Receipt));
        assertEquals(string(R.string.NEED_CARD_SIGN), text(R.id.tvPaymentReturnText));
        assertEquals(string(R.string.SignatureNotAgree), text(R.id.buttonBack));
        // Refusing the signature asks for confirmation in a MaterialDialog, and its positive
        // button is tapped next.
        click(R.id.buttonBack);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Till.until(() -> shown(R.id.selectPayment));
        // After the reversal, the order owes the full 90 Kč again.
        assertTrue(payment().getReversal());
        assertEquals(90.0, saved().getNeedAmountToPaid(), 0.001);
        assertTrue(deviceLog().contains("T10"));
    }

    @Test
    public void comgateTerminalApprovesAndConfirmsThePayment() throws Exception {
        terminal("comgate", 27615);
        Till.method(15, "Comgate");
        pay(2);
        choose(15);
        Till.until(() -> shown(R.id.Receipt));
        assertEquals(string(R.string.APPROVED), text(R.id.tvPaymentReturnText));
        PaymentsInOrders card = payment();
        assertFalse(card.getReversal());
        assertEquals("VISA", card.getCard_type());
        assertTrue(deviceLog().contains("REQ /confirm"));
    }

    /**
     * Installs the GP tom app and binds its service as the till does: it registers T0, T1, ..., keeps each request,
     * reports the given state and answers an inquiry with the JSON that inquiry makes of the transaction id and
     * requested amount. The requests by transaction id.
     */
    Map<String, JsonObject> gpTom(int state, BiFunction<String, String, String> inquiry) {
        // An installed package with this name is enough for the till to treat the payment app as
        // present; without it, the screen opens the store link instead.
        PackageInfo tom = new PackageInfo();
        tom.packageName = "com.globalpayments.atom";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tom);
        Map<String, JsonObject> requests = new HashMap<>();
        // Any bind to this component receives the stub below, in place of the real app's service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.globalpayments.atom", "com.globalpayments.atom.data.external.api.NexgoAPIService"),
                new ISmartconnectService.Stub() {
                    public void transactionRegisterV2(String json, ITransactionRegisterListener l) throws RemoteException {
                        // Ids come from the number of requests stored so far. The first
                        // registration gives T0, and after one request is stored the next gives
                        // T1.
                        l.onRegisterV2Result("{\"transactionId\":\"T" + requests.size() + "\"}");
                    }

                    public void transactionRequestV2(String json, ITransactionResultListener l) {
                        JsonObject request = new Gson().fromJson(json, JsonObject.class);
                        // Keeps each request under its transaction id, so inquiries can look up
                        // the requested amount.
                        requests.put(request.get("transactionID").getAsString(), request);
                    }

                    public void stateRequest(String id, IStateResultListener l) throws RemoteException {
                        // Every state query reports the state fixed by the test.
                        l.onStateResult("{\"state\":" + state + ",\"transactionId\":\"" + id + "\"}");
                    }

                    public void TransactionInquire(String id, IInquireResultListener l) throws RemoteException {
                        // The inquiry function gets the transaction id and the amount string of
                        // the stored request; its JSON is parsed into the SDK's result entity.
                        String result = inquiry.apply(id, requests.get(id).get("amount").getAsString());
                        l.onInquireResult(new Gson().fromJson(result, InquireResultEntity.class));
                    }
                });
        return requests;
    }

    @Test
    public void gpTomAppMissingOpensTheStoreAndAnInstalledOneDeclinesThenTakesTheLargerOrder() throws Exception {
        Till.method(16, "GP tom");
        pay(2);
        // With the app not installed, setting up the screen already starts the store link.
        assertEquals("market://details?id=com.globalpayments.atom", shadowOf(pd).getNextStartedActivity().getDataString());
        choose(16);
        // Choosing the method without the app fails with a no-connection message and leaves the
        // order unpaid.
        failedWith("Není spojení s aplikací GP Tom");

        // The GP tom app as the till binds it: it declines 90 Kč and approves any other amount it is asked for.
        Map<String, JsonObject> requests = gpTom(7, (id, amount) -> amount.equals("9000") ? "{\"result\":-4}"
                : "{\"result\":0,\"amount\":\"" + amount + "\",\"tipAmount\":\"0\",\"trasanctionID\":\"" + id + "\"}");
        // A fresh screen from the same intent binds the stub service that has just been
        // registered.
        pd = Robolectric.buildActivity(PaymentDialog.class, payIntent).setup().get();
        choose(16);
        failedWith("Transakce byla zamítnuta.");

        // A third espresso, and the till asks GP tom for the whole new total.
        ItemsInOrder line = new Select().from(ItemsInOrder.class).where("orders=?", order.getId()).executeSingle();
        // Three espressos make 135 Kč, so the amount requested is 13500, in hundredths.
        line.setAmount(3);
        line.save();
        pay(order);
        choose(16);
        Till.until(() -> shown(R.id.Receipt));
        // The request is T1 because T0 was the declined 90 Kč attempt.
        assertEquals("13500", requests.get("T1").get("amount").getAsString());
        assertTrue(saved().isPayed());
        // Exactly one payment without a reversal flag, even after the declined attempt.
        assertEquals(1, new Select().from(PaymentsInOrders.class).where("orders=? AND reversal=0", order.getId()).count());
    }

    @Test
    public void gpTomApprovalWithoutATipIsTakenOnceAndPollingStops() throws Exception {
        Till.method(16, "GP tom");
        // The GP tom app approves at once and leaves the tip out of its answer.
        int[] inquiries = {0};
        gpTom(6, (id, amount) -> {
            inquiries[0]++;
            return "{\"result\":0,\"amount\":\"" + amount + "\",\"trasanctionID\":\"" + id + "\"}";
        });
        pay(2);
        choose(16);
        Till.until(() -> shown(R.id.Receipt));
        // Two more seconds of looper time; a count of 1 still means the screen stopped polling
        // once the approval was taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, inquiries[0]);
        // The received amount is the approved 90 Kč, with no tip added when the answer leaves the
        // tip out.
        assertEquals(90.0, payment().getReceivedAmount(), 0.001);
    }

    @Test
    public void teyaPaysOnThePairedTerminalAndShowsItsDecline() throws Exception {
        Till.method(30, "Teya");
        Till.pairTeya("Kavárna U Lípy", "Bar");
        pay(2);
        choose(30);
        Till.until(() -> shown(R.id.Receipt));
        JsonObject request = BackofficeStandIn.state().getAsJsonObject("teya").getAsJsonArray("payment_requests").get(0).getAsJsonObject();
        assertEquals(9000, request.getAsJsonObject("requested_amount").get("amount").getAsInt());
        PaymentsInOrders card = payment();
        assertFalse(card.getReversal());
        // The payment row keeps the gateway payment id as its transaction id and the paired
        // terminal's id.
        assertEquals(request.get("gateway_payment_id").getAsString(), card.getTransaction_id());
        assertEquals("tm-1001", card.getTerminal_id());
        assertEquals(90.0, card.getReceivedAmount(), 0.001);

        pay(3); // 135 Kč, an amount the stand-in's terminals decline (seed.json)
        choose(30);
        Till.until(() -> shown(R.id.anFailed));
        assertEquals("FAILED", text(R.id.tvPaymentState));
        // The decline leaves a payment row flagged as a reversal, and the order still owes 135 Kč.
        assertTrue(payment().getReversal());
        assertEquals(135.0, saved().getNeedAmountToPaid(), 0.001);
    }

    @Test
    public void switchioAppIsCalledForTheAmountAndItsCancelIsShown() throws Exception {
        Till.method(31, "Switchio");
        pay(2);
        choose(31);
        // The screen starts the payment app for a result; the captured intent is checked and then
        // answered below.
        ShadowActivity.IntentForResult call = shadowOf(pd).getNextStartedActivityForResult();
        assertEquals("cz.switchio.intent.action.TRANSACTION", call.intent.getAction());
        // The amount is passed in hundredths as a long: 90 Kč becomes 9000.
        assertEquals(9000L, call.intent.getLongExtra("amount", 0));
        assertEquals("SALE", call.intent.getStringExtra("type"));
        // A cancel result whose message the screen shows as its failure state.
        shadowOf(pd).receiveResult(call.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("result", "CANCELED").putExtra("message", "Zrušeno na terminálu"));
        failedWith("Zrušeno na terminálu");
    }

    @Test
    public void mposAppIsOpenedAndItsCancelComesBackByTheDeepLink() throws Exception {
        Till.method(5, "mPOS");
        pay(2);
        choose(5);
        // The app is opened by URI with AM = 9000 (hundredths) and BU = the deep link for the
        // answer.
        Uri call = shadowOf(pd).getNextStartedActivity().getData();
        assertEquals("com.aevi.payment", call.getScheme());
        assertEquals("9000", call.getQueryParameter("AM"));
        assertEquals("cz.welrario.pos://response", call.getQueryParameter("BU"));
        // Only create() is needed: the cash desk built on the deep link hands the cancel to the
        // open payment screen, as the failure checked next shows.
        Robolectric.buildActivity(MainBackofficeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cz.welrario.pos://response?ST=CANCELED&RC=10003"))).create();
        failedWith(string(R.string.CANCELED));
        assertEquals(string(R.string.PAYMENT_TERMINAL_CANCELEDBYUSER), text(R.id.tvPaymentResponseAdditionalInfo));
    }

    @Test
    public void nexoTerminalApprovesThePayment() throws Exception {
        terminal("nexo", 7500);
        Till.method(10, "NEXO");
        pay(2);
        choose(10);
        Till.until(() -> shown(R.id.Receipt));
        assertEquals("Zaplaceno 90,00 Kč", text(R.id.tvPaymentReturnAdditionalText));
        // The stored card number is masked except for its last four digits.
        assertEquals("************1234", payment().getCard_number());
        assertTrue(saved().isPayed());
        done();
        Till.until(() -> uploaded() != null);
        JsonObject sent = uploaded().getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals(10, sent.get("payment_id").getAsInt());
        // The uploaded payment carries method 10 and currency id 1.
        assertEquals(1, sent.get("currency_id").getAsInt());
        uploadEnds();
    }

    /** Card reader (6): the reader SDK's checkout screen is started for the order's 90 Kč in CZK. */
    ShadowActivity.IntentForResult readerCheckout() {
        Till.method(6, "SumUp");
        pay(2);
        choose(6);
        ShadowActivity.IntentForResult checkout = shadowOf(pd).getNextStartedActivityForResult();
        assertEquals("com.sumup.merchant.reader.CHECKOUT", checkout.intent.getAction());
        // BigDecimal.equals also compares scale, so the total must be passed as 90 with scale 0.
        assertEquals(new BigDecimal(90), checkout.intent.getSerializableExtra("total"));
        assertEquals(SumUpPayment.Currency.CZK, checkout.intent.getSerializableExtra("currency"));
        return checkout;
    }

    @Test
    public void cardReaderApprovesAndThePaymentIsRecorded() throws Exception {
        ShadowActivity.IntentForResult checkout = readerCheckout();
        // A hand-built transaction result: 90 Kč, no tip, card ending 4242, transaction code TX1.
        TransactionInfo tx = new TransactionInfo() {
            public Double getAmount() { return 90.0; }
            public Double getTipAmount() { return 0.0; }
            public Card getCard() {
                return new Card() {
                    public String getLast4Digits() { return "4242"; }
                    public String getType() { return "VISA"; }
                };
            }
            public String getEntryMode() { return "CONTACTLESS"; }
            public String getMerchantCode() { return "MC1"; }
            public String getTransactionCode() { return "TX1"; }
            public Integer getInstallments() { return 1; }
            public int describeContents() { return 0; }
            public void writeToParcel(Parcel dest, int flags) { }
        };
        // Result code 1 together with the transaction info is taken as an approval.
        shadowOf(pd).receiveResult(checkout.intent, Activity.RESULT_OK, new Intent().putExtra("smp-result-code", 1).putExtra("tx-info", tx));
        assertEquals(string(R.string.APPROVED), text(R.id.tvPaymentReturnText));
        // The reader's last four digits are stored as a masked, grouped card number.
        assertEquals("**** **** **** 4242", payment().getCard_number());
        assertEquals("TX1", payment().getTransaction_id());
        assertTrue(saved().isPayed());
    }

    @Test
    public void cardReaderDeclineIsShown() throws Exception {
        ShadowActivity.IntentForResult checkout = readerCheckout();
        // Result code 2 with a message is shown as DECLINED, with the message as additional info.
        shadowOf(pd).receiveResult(checkout.intent, Activity.RESULT_CANCELED, new Intent().putExtra("smp-result-code", 2).putExtra("smp-message", "Karta zamítnuta"));
        failedWith(string(R.string.DECLINED));
        assertEquals("Karta zamítnuta", text(R.id.tvPaymentResponseAdditionalInfo));
    }

    @Test
    public void qrPlatbaIsPaidWhenTheBankTransferArrives() throws Exception {
        Till.method(3, "QR platba");
        pay(2);
        choose(3);
        Till.until(() -> shown(R.id.paymentQrCode));
        assertTrue(shown(R.id.buttonSkip));
        JsonObject qr = channel().getAsJsonArray("qr_payments").get(0).getAsJsonObject();
        assertEquals(order.getUuid(), qr.get("order_uuid").getAsString());
        assertEquals(90.0, qr.get("amount").getAsDouble(), 0.001);
        // A bank transfer with the same variable symbol and amount makes the screen show the
        // payment as approved.
        BackofficeStandIn.post("/_stub/bank", "{\"variable\":" + qr.get("variable") + ",\"amount\":90}");
        Till.until(() -> shown(R.id.Receipt));
        assertEquals(string(R.string.APPROVED), text(R.id.tvPaymentReturnText));
        assertTrue(saved().isPayed());
    }

    @Test
    public void writeOffOdpisGoesToTheWarehouse() throws Exception {
        Till.method(18, "ODPIS");
        pay(2);
        choose(18);
        assertEquals(string(R.string.Deprecated), text(R.id.tvPaymentReturnText));
        done();
        // A write-off closes the order with status 15 instead of 1, and a warehouse document of
        // type 15 is uploaded.
        assertEquals(15, saved().getStatus());
        Till.until(() -> channel().getAsJsonArray("warehouse").size() > 0);
        JsonObject doc = channel().getAsJsonArray("warehouse").get(0).getAsJsonObject();
        assertEquals(15, doc.get("type").getAsInt());
        assertEquals(101, doc.getAsJsonArray("lines").get(0).getAsJsonObject().get("id").getAsInt());
    }

    @Test
    public void customerDisplayOnASecondScreenFollowsThePayment() throws Exception {
        // A second screen (HDMI, presentation), as a till with a customer-facing display has.
        int screen = ShadowDisplayManager.addDisplay("w480dp-h272dp");
        Consumer<DisplayConfig> hdmi = c -> {
            c.type = Display.TYPE_EXTERNAL;
            c.flags = Display.FLAG_PRESENTATION;
        };
        // changeDisplay is called reflectively with the new display's id and the consumer that
        // sets its type and flags.
        ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay", from(int.class, screen), from(Consumer.class, hdmi));
        pay(2);
        TextDisplay shown = null;
        // Keeps the last TextDisplay among the shown dialogs; with none, `shown` stays null and
        // the next line fails.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof TextDisplay) shown = (TextDisplay) d;
        TextView title = shown.findViewById(R.id.tv_title);
        assertEquals(order.renderTotalPrice(), title.getText().toString());
        assertEquals("Zvolte způsob platby", ((TextView) shown.findViewById(R.id.tv_Added)).getText().toString());
        choose(1, R.id.pay100);
        // After a 100 Kč note on the 90 Kč order, the customer display shows the 10 Kč change.
        assertEquals("10,00 Kč vrátit", title.getText().toString());
        assertEquals("Platba přijata", ((TextView) shown.findViewById(R.id.tv_safetree)).getText().toString());
    }
}
