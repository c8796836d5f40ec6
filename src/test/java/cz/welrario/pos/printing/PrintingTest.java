/*
 * Runs printing scenarios on the till activity under Robolectric, with PrinterStandIn collecting
 * the printed output and BackofficeStandIn recording the requests the app sends. Each test first
 * saves printer rows or builds them through the hardware screen, then opens the till with openTill
 * and works it by tapping views found by their visible text. The fixture fields printer,
 * controller and till are shared by the helpers, so openTill must run before any tap, drawer or
 * sell call. Results are checked by polling with await until the output or the request log shows
 * the expected job, and closeTill tears the activity and printer down after each test.
 */
package cz.welrario.pos.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;

import cz.welrario.pos.AppTestRunner;
import cz.welrario.pos.Constant;
import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.R;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.synchronize.SyncButtons;
import cz.welrario.pos.synchronize.SyncItems;
import cz.welrario.pos.synchronize.SyncOptions;
import cz.welrario.pos.testing.BackofficeStandIn;
import cz.welrario.pos.testing.PrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

/**
 * Printing jobs against the receipt printer stand-in (stubs/devices, its own process) and the backoffice stand-in.
 * Fixture: the till signed in with the seeded channel's token and synced by the app's own sync steps (settings, items,
 * buttons); the employee, shift and coupon modules off; the synced cloud printers removed. The till prints to a
 * printer row as the hardware screen's add-printer dialog saves it (Wi-Fi, the stand-in's IP:port).
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PrintingTest {
    /**
     * Stored as pref_custom_buttons by tillSettings; the tests press these three buttons by their
     * names ("Hotově" to pay, "Poslat" to send tickets, "Znovu" to reprint), so a renamed button
     * breaks the tap lookup.
     */
    private static final String BUTTONS = "[{\"name_of_button\":\"Hotově\",\"color_of_button\":\"#2E7D32\",\"action\":\"1\",\"payment_id\":1,\"eet\":0,\"receipt_number\":1,\"activated\":1},"
            + "{\"name_of_button\":\"Poslat\",\"color_of_button\":\"#2E7D32\",\"action\":\"25\",\"payment_id\":0,\"eet\":0,\"receipt_number\":0,\"activated\":1},"
            + "{\"name_of_button\":\"Znovu\",\"color_of_button\":\"#2E7D32\",\"action\":\"9\",\"payment_id\":0,\"eet\":0,\"receipt_number\":0,\"activated\":1}]";

    private final Context app = RuntimeEnvironment.getApplication();
    private PrinterStandIn printer;
    /**
     * Null until openTill runs; closeTill checks for that before tearing the activity down.
     */
    private ActivityController<MainBackofficeActivity> controller;
    private MainBackofficeActivity till;

    @Before
    public void signedInAndSynced() throws Exception {
        // Resets the backoffice before syncing, so invoice and ticket numbers such as 241042 come
        // out the same in every test.
        BackofficeStandIn.reset();
        printer = new PrinterStandIn();
        // The token is committed before any sync step runs, so every step below sees it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_auth_token", "c1-7f3a9d2e5b8c4a61").commit();
        new SyncOptions(app).init();
        new SyncItems(app).init();
        new SyncButtons(app).init();
        // Written after the sync steps; the cloud-printer test repeats the same
        // SyncOptions-then-tillSettings pair.
        tillSettings();
        // Leaves no printer rows, so a test prints only to the rows it adds, or gets none at all,
        // as the missing-kitchen-printer test needs.
        new Delete().from(Printers.class).execute();
    }

    private void tillSettings() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_use_employees", false).putBoolean("pref_use_shifts", false)
                .putBoolean("pref_activate_coupon", false).putString("pref_custom_buttons", BUTTONS).commit();
    }

    @After
    public void closeTill() {
        // Pause, stop and destroy run in lifecycle order, so the activity's screens stop before
        // the printer closes.
        if (controller != null) controller.pause().stop().destroy();
        printer.close();
    }

    @Test
    public void printerAddedInHardwareScreenPrintsATestPageAndIsDeleted() {
        openTill();
        drawer("Hardware");
        till.findViewById(R.id.fragment_hardware_printer_add).performClick();
        // The spinners are set by position: kind 2 and role 1 must come out as WIFI_PRINTER and
        // PRINTER_RECEIPT, as the asserts below check.
        MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.printer_name)).setText("Pokladna");
        ((Spinner) form.findViewById(R.id.printer_kind)).setSelection(2);
        ((EditText) form.findViewById(R.id.printer_address)).setText(printer.address());
        ((Spinner) form.findViewById(R.id.printer_role)).setSelection(1);
        form.getActionButton(DialogAction.POSITIVE).performClick();

        // cloud_id becomes non-zero only once the backoffice has answered the POST, so this also
        // waits for that round trip.
        await(() -> new Select().from(Printers.class).where("cloud_id != 0").exists(), "printer sent to the backoffice");
        Printers row = new Select().from(Printers.class).executeSingle();
        assertEquals(Constant.WIFI_PRINTER, row.getDevtype());
        // The Wi-Fi printer's IP:port is kept in the MAC-address column.
        assertEquals(printer.address(), row.getMacAddress());
        assertEquals(Constant.PRINTER_RECEIPT, row.getClip_to());
        assertTrue(sent("POST", "/printer").contains(printer.address()));

        // Waits for the connection first, otherwise the settings dialog would show a status other
        // than connected.
        await(() -> till.getPrinterForInvoice() != null && till.getPrinterForInvoice().isConnect(), "receipt printer connected");
        AdapterView<?> list = till.findViewById(R.id.fragment_hardware_printer_list);
        tapItem(list, "Pokladna");
        MaterialDialog settings = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(till.getString(R.string.dlg_printer_connected), ((TextView) settings.findViewById(R.id.printer_status)).getText().toString());
        // The neutral action prints the test page; the printer's name must appear on it.
        settings.getActionButton(DialogAction.NEUTRAL).performClick();
        awaitPrinted("Testovací tisk");
        assertTrue(printer.printed().contains("Pokladna"));

        settings.getActionButton(DialogAction.NEGATIVE).performClick();
        // The DELETE path carries the cloud id that the earlier POST assigned to the row.
        await(() -> !sent("DELETE", "/printer/" + row.getCloud_id()).isEmpty(), "printer deleted in the backoffice");
        assertEquals(0, new Select().from(Printers.class).count());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void quickPayButtonPaysNumbersAndPrintsTheReceipt() {
        addPrinter(Constant.PRINTER_RECEIPT);
        openTill();
        sell("Káva", "Espresso", "Espresso");
        tap("Hotově");

        // awaitPrinted also waits for the trailing cut, so the asserts below see the whole
        // receipt.
        awaitPrinted("Vytisknuto");
        Orders order = new Select().from(Orders.class).executeSingle();
        assertEquals(Constant.STATUS_PAID, order.getStatus());
        assertEquals("241042", order.getInvoiceId());
        // Two espressos at 45,00 give 90,00; at 12 % VAT the base is 90 / 1.12 = 80.357, rounded
        // to 80,36, and the tax is 90,00 − 80,36 = 9,64. The drawer-kick marker must come before
        // everything else.
        assertPrinted("^\\[DRAWER]\nKavárna U Lípy\n", "\nEspresso\n  2 x 45,00 +90,00 Kč\n", "\nCelkem +90,00 Kč\n",
                "\nPřijato Hotovost +90,00 Kč\n", "\n12 % +80,36 +9,64 +90,00\n", "\nČíslo účtenky: 241042\n");
        await(() -> sent("POST", "/v2/orders").contains("241042"), "order sent to the backoffice");
    }

    @Test
    public void fireSendsKitchenAndBarTicketsNumberedByTheBackoffice() {
        addPrinter(Constant.PRINTER_KITCHEN);
        addPrinter(Constant.PRINTER_BAR);
        openTill();
        sell("Jídlo", "Croissant");
        sell("Nápoje", "Coca-Cola");
        tap("Poslat");

        // Both printers share printer.address(), so both tickets land in one output; two cuts
        // split it into three pieces, e.g. "A[CUT]\nB[CUT]\n" gives "A", "\nB", "\n".
        await(() -> !new Select().from(ItemsInOrder.class).where("shippingToPrinter != 0").exists()
                && printer.printed().split("\\[CUT]").length == 3, "two tickets sent");
        // The kitchen ticket is numbered 17 and the bar ticket 9, as the test name says the
        // backoffice numbers them; the kitchen quantity reads "1" and the bar quantity "1.0".
        assertPrinted("#17 *\n(.*\n)*1 x \tCroissant\n\\[CUT]", "#9 *\n(.*\n)*1.0 x \tCoca-Cola\n\\[CUT]");
        assertEquals(Constant.STATUS_ORDER, new Select().from(Orders.class).<Orders>executeSingle().getStatus());
        assertNotNull("the order stays on the cash desk", find(till.findViewById(R.id.listView1), "Croissant"));
    }

    @Test
    public void cloudReceiptPrinterHasTheBackofficePrintThePaidOrder() {
        // Runs the options sync again after the fixture deleted the printer rows, then reapplies
        // the till preferences.
        new SyncOptions(app).init();
        tillSettings();
        openTill();
        sell("Káva", "Espresso");
        tap("Hotově");

        // The order's need_print flag clears once the receipt job is done elsewhere; the empty
        // local output below confirms nothing went to PrinterStandIn.
        await(() -> !new Select().from(Orders.class).where("need_print").exists(), "receipt printed by the backoffice");
        assertTrue(BackofficeStandIn.state().getAsJsonArray("channels").get(0).getAsJsonObject().getAsJsonArray("printers").toString()
                .contains("\"invoice_id\":\"241042\""));
        assertEquals("", printer.printed());
    }

    @Test
    public void localNumberingFormatsTheReceiptNumberWithoutTheBackoffice() {
        // With local numbering on, the stored counter 41 gives receipt number 0042 through the
        // four-digit {NNNN} field.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_is_local_invoice_id", true)
                .putString("pref_number_format", "{PREFIX}/{YY}/{NNNN}").putLong("pref_invoice_id", 41).commit();
        addPrinter(Constant.PRINTER_RECEIPT);
        openTill();
        sell("Káva", "Espresso");
        tap("Hotově");

        awaitPrinted("Vytisknuto");
        // {YY} is the current year mod 100, padded to two digits, e.g. 2025 becomes "25".
        assertPrinted("\nČíslo účtenky: 24/" + String.format("%02d", Calendar.getInstance().get(Calendar.YEAR) % 100) + "/0042\n");
        // sent returns an empty string when no request matched, so this proves the next-number
        // endpoint was never called.
        assertEquals("", sent("GET", "/orders/invoiceid/next"));
    }

    @Test
    public void preBillPrintsTheOpenOrderUnpaid() {
        addPrinter(Constant.PRINTER_RECEIPT);
        openTill();
        sell("Káva", "Cappuccino");
        // The pre-bill menu item prints the open order without paying it, so the order stays a
        // draft.
        shadowOf(till).clickMenuItem(R.id.checkinvoice);

        awaitPrinted("Cappuccino");
        assertPrinted("\nCelkem +65,00 Kč\n");
        assertEquals(Constant.STATUS_DRAFT, new Select().from(Orders.class).<Orders>executeSingle().getStatus());
    }

    @Test
    public void feedPaperPrintsTheStoreHeaderAndCuts() {
        addPrinter(Constant.PRINTER_RECEIPT);
        openTill();
        shadowOf(till).clickMenuItem(R.id.feedPaper);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.lines)).setText("2");
        ((CompoundButton) dialog.findViewById(R.id.header)).setChecked(true);
        dialog.findViewById(R.id.done).performClick();

        awaitPrinted("Kavárna U Lípy");
        // Anchored with ^ and $, so the whole output must be the store header plus one cut, with
        // no order lines.
        assertPrinted("^Kavárna U Lípy\nKavárna U Lípy s.r.o.\n(.*\n)*www.kavarna-lipa.example\n\\[CUT]\n$");
    }

    @Test
    public void reprintButtonPrintsTheLastPaidReceiptAgain() {
        addPrinter(Constant.PRINTER_RECEIPT);
        openTill();
        sell("Káva", "Espresso");
        tap("Hotově");
        awaitPrinted("241042");
        tap("Znovu");

        // Two receipts containing the number split the output into three pieces, so the job counts
        // as reprinted only after the second copy.
        await(() -> printer.printed().split("Číslo účtenky: 241042").length == 3, "receipt printed again");
        assertPrinted("(?s)Espresso.*Espresso");
    }

    @Test
    public void transactionDetailReprintsThePaidReceipt() {
        addPrinter(Constant.PRINTER_RECEIPT);
        openTill();
        sell("Káva", "Espresso");
        tap("Hotově");
        awaitPrinted("241042");
        drawer("Transactions");
        // The transactions list shows paid orders as "#" plus the invoice number.
        tap("#241042");
        till.findViewById(R.id.transaction_detail_print).performClick();

        await(() -> printer.printed().split("Číslo účtenky: 241042").length == 3, "receipt printed again");
        assertPrinted("(?s)Espresso.*Espresso");
    }

    @Test
    public void itemLabelsPrintOnTheLabelPrinterFromTheBackofficeTemplate() {
        addPrinter(Constant.PRINTER_LABEL);
        openTill();
        drawer("Items");
        tap("Voda 0,5 l");
        till.findViewById(R.id.item_detail_print).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.label_count)).setText("2");
        ((EditText) dialog.findViewById(R.id.label_template)).setText("cenovka");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // Two label jobs split the output into three pieces, matching the count of 2 typed above.
        await(() -> printer.printed().split("\\[ZPL LABEL").length == 3, "two labels");
        // Checks that the template named in the dialog was fetched from the backoffice.
        assertTrue(BackofficeStandIn.state().toString().contains("/template/v2pro/cenovka/107"));
    }

    @Test
    public void fireWithoutAKitchenPrinterSaysSoAndKeepsTheTicketToSend() {
        openTill();
        sell("Jídlo", "Croissant");
        tap("Poslat");

        await(() -> find(root(), "The kitchen printer is not set") != null, "printer-not-set message");
        // The unsent ticket keeps its shippingToPrinter flag, so it can still be sent once a
        // kitchen printer exists.
        assertEquals(1, new Select().from(ItemsInOrder.class).where("shippingToPrinter != 0").count());
    }

    @Test
    public void paymentScreenNumbersPrintsAndMailsTheReceiptToThePickedCustomer() {
        addPrinter(Constant.PRINTER_RECEIPT);
        openTill();
        sell("Káva", "Espresso");
        till.findViewById(R.id.gotopay).performClick();
        // Robolectric only records the started activity, so the payment screen is built here from
        // the recorded intent.
        Intent payment = shadowOf(till).getNextStartedActivityForResult().intent;
        PaymentDialog screen = Robolectric.buildActivity(PaymentDialog.class, payment).setup().get();
        tap(screen.getWindow().getDecorView(), "100");
        tap(screen.getWindow().getDecorView(), "Send receipt by e-mail");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.searchCustomer)).setText("host@example.cz");
        dialog.findViewById(R.id.saveAndPickButton).performClick();
        await(() -> !ShadowDialog.getLatestDialog().isShowing(), "customer created and picked");
        tap(screen.getWindow().getDecorView(), "Done");
        assertTrue(screen.isFinishing());
        // Hands the payment screen's result back to the till, which then numbers, prints and mails
        // the receipt.
        shadowOf(till).receiveResult(payment, Activity.RESULT_OK, null);

        awaitPrinted("241042");
        // 100,00 received against 45,00 due leaves 55,00 in change.
        assertPrinted("\nPřijato Hotovost +100,00 Kč\nVráceno +55,00 Kč\n");
        await(() -> sent("POST", "/mail/receipt").contains("host@example.cz"), "receipt mailed");
        assertEquals("241042", new Select().from(Orders.class).<Orders>executeSingle().getInvoiceId());
    }

    // ---- the till, as a user works it ----

    private void assertPrinted(String... patterns) {
        String printed = printer.printed();
        for (String pattern : patterns) {
            // find() rather than matches(), so each pattern may hit anywhere in the output; the
            // failure message carries the full output.
            assertTrue(pattern + " in\n" + printed, Pattern.compile(pattern).matcher(printed).find());
        }
    }

    /**
     * Saves the row directly, with the same device type and address the hardware dialog stores, so
     * every role prints into the same PrinterStandIn output.
     */
    private void addPrinter(int role) {
        Printers row = new Printers();
        row.setPrinter_name("Tiskárna " + role);
        row.setDevtype(Constant.WIFI_PRINTER);
        row.setMac_adress(printer.address());
        row.setClip_to(role);
        row.save();
    }

    private void openTill() {
        // setup() runs create through resume, and the idle lets the first posted work run.
        controller = Robolectric.buildActivity(MainBackofficeActivity.class).setup();
        till = controller.get();
        idle();
    }

    private void drawer(String entry) {
        ViewGroup content = till.findViewById(android.R.id.content);
        ((DrawerLayout) content.getChildAt(0)).openDrawer(GravityCompat.START, false);
        idle();
        tap(entry);
    }

    private void sell(String category, String... items) {
        tapItem(till.findViewById(R.id.categories), category);
        // Each item tap adds one unit, so listing a name twice sells two.
        for (String item : items) tapItem(till.findViewById(R.id.gridView1), item);
    }

    /** Taps the view showing text, a second after the last tap (buttons ignore double taps). */
    private void tap(String text) {
        tap(root(), text);
    }

    private void tap(View root, String text) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View view = find(root, text);
        assertNotNull("no " + text + " on screen", view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private void tapItem(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh row with no recycled view, searches it, and passes that same row to
            // performItemClick.
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in the list");
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Targets the latest dialog while it is showing, otherwise the activity window.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : till.getWindow().getDecorView();
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so hidden buttons and rows never
        // match.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matches on a text prefix, depth-first; the first match in child order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- waiting and what the stand-ins received ----

    private static void idle() {
        // Advances the main looper by 20 ms of scheduled time, running the tasks due within it.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private void await(BooleanSupplier done, String what) {
        // The 10-second limit is wall-clock time, because printing and HTTP happen on other
        // threads while the main looper is idled.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what + "; printed:\n" + printer.printed());
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle lets callbacks posted right after the condition turned true run before the
        // asserts.
        idle();
    }

    private void awaitPrinted(String text) {
        // Requiring the trailing "[CUT]\n" keeps a half-written job from counting as printed.
        await(() -> printer.printed().contains(text) && printer.printed().endsWith("[CUT]\n"), "printed " + text);
    }

    /** Bodies of the requests the backoffice received for method and path, joined. */
    private static String sent(String method, String path) {
        StringBuilder bodies = new StringBuilder();
        for (JsonElement request : BackofficeStandIn.state().getAsJsonArray("requests")) {
            String line = request.getAsJsonObject().toString();
            // The quotes around method and path make each an exact JSON value match, so "/printer"
            // does not match "/printer/5".
            if (line.contains("\"" + method + "\"") && line.contains("\"" + path + "\"")) bodies.append(line);
        }
        return bodies.toString();
    }
}
