/*
 * Drives MainBackofficeActivity under AppTestRunner on a landscape tablet configuration. Each test
 * resets BackofficeStandIn, seeds a signed-in, synced till and switches the automatic discount
 * off. It then opens the activity and acts through taps, dialogs, menu items and keyboard scans.
 * Helpers advance the main looper after every action and read screens back as "|"-joined visible
 * text. waitFor polls for work that finishes off the main thread, such as orders reaching the
 * backoffice or events being posted. Results are checked against the local ActiveAndroid tables
 * and against the requests BackofficeStandIn recorded.
 */
package cz.welrario.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import cz.welrario.pos.loyalty.model.LoyaltyCardItemOrder;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.Discounts;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.testing.BackofficeStandIn;
import cz.welrario.pos.testing.CashdeskSetup;

/** Selling at the cash desk on the tablet screen, against the backoffice stand-in. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class CashdeskTest {
    /**
     * ctl keeps the controller so a test can pause and resume the activity; mba and desk are
     * replaced on each open().
     */
    ActivityController<MainBackofficeActivity> ctl;
    MainBackofficeActivity mba;
    CashdeskFragment desk;

    @Before
    public void setUp() {
        // Resetting first means received() only sees requests made during this test.
        BackofficeStandIn.reset();
        CashdeskSetup.signedInAndSynced();
        // Tests that want the automatic discount call happyHour(true) later, which overrides this.
        happyHour(false);
        // The sounds the app plays (a pulled order, an unknown code) have media as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** The seeded automatic discount (Mon–Fri 14–16 h): off, or valid all day every day. */
    static void happyHour(boolean allDay) {
        // The Update has no where clause, so every Discounts row gets the flag plus an all-week,
        // 00:00–23:59 schedule. With allDay true the discount applies on whatever day and hour the
        // test runs.
        new Update(Discounts.class).set("is_active=?, schedule_days=?, schedule_time_from=?, schedule_time_to=?", allDay ? 1 : 0,
                "1,2,3,4,5,6,7", "00:00", "23:59").execute();
    }

    void logIn(long cloudId) {
        // The preference holds the local row id of the employee with that cloudId, not the cloudId
        // itself.
        pref("system_logged_employee", ((Employees) new Select().from(Employees.class).where("cloudId=?", cloudId).executeSingle()).getId());
    }

    View row(int i) {
        // Index i counts the list's current child views, so it matches cart line i only while
        // those rows are laid out.
        return ((ViewGroup) mba.findViewById(R.id.listView1)).getChildAt(i);
    }

    static void type(MaterialDialog d, int id, String text) {
        ((TextView) d.getCustomView().findViewById(id)).setText(text);
    }

    static void click(MaterialDialog d, int id) {
        d.getCustomView().findViewById(id).performClick();
        idle();
    }

    void pin(String digits) {
        MaterialDialog d = dialog();
        // The array maps each digit to its PIN-pad button: index 0 is button31, and 1 to 9 are
        // button21 to button29. For example, "1234" clicks button21, button22, button23 and
        // button24, and button33 then confirms.
        for (char c : digits.toCharArray()) click(d, new int[]{R.id.button31, R.id.button21, R.id.button22, R.id.button23, R.id.button24,
                R.id.button25, R.id.button26, R.id.button27, R.id.button28, R.id.button29}[c - '0']);
        click(d, R.id.button33);
    }

    String pay() {
        // The total as the pay button shows it, with text()'s "|" separators removed, for example
        // "36.00 Kč".
        return shows(R.id.gotopay).replace("|", "");
    }

    Orders stored(Orders o) {
        return new Select().from(Orders.class).where("id=?", o.getId()).executeSingle();
    }

    /** Waits until the order has gone to the backoffice; the last order the stand-in received. */
    JsonObject sent(Orders o) {
        // Sent means need_send_to_bo is cleared and the row unlocked, re-read from the database on
        // each poll. The body returned is from the last /v2/orders request, so it belongs to this
        // order only if no other order was sent after it.
        waitFor(() -> !stored(o).getNeed_send_to_bo() && !stored(o).isLocked());
        return received("POST", "/v2/orders").getAsJsonObject("body").getAsJsonObject("order");
    }

    static boolean eventSent(String type) {
        // Only the latest /pos/events request is inspected, so an event followed by a different
        // one no longer counts.
        JsonObject r = received("POST", "/pos/events");
        return r != null && r.toString().contains("\"event_type\":\"" + type + "\"");
    }

    void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Dispatches on the boxed type; anything other than Boolean, Long or Integer is cast to
        // String. commit writes synchronously, so a following open() reads the value.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    void open() {
        // setup() takes the activity through create, start and resume. Calling open() again builds
        // a fresh activity.
        ctl = Robolectric.buildActivity(MainBackofficeActivity.class).setup();
        mba = ctl.get();
        idle();
        // The cast assumes the cash desk is the fragment in frame_container at start.
        desk = (CashdeskFragment) mba.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    static void idle() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due, so posted UI
        // work and main-thread Retrofit callbacks complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void waitFor(BooleanSupplier done) {
        // Up to 100 rounds of 100 ms looper time plus 100 ms of real sleep, about ten seconds in
        // all, give background threads time to work. If the condition still fails after that, the
        // test fails with "timed out".
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    void click(int id) {
        mba.findViewById(id).performClick();
        idle();
    }

    String shows(int id) {
        return text(mba.findViewById(id));
    }

    /** The visible texts of a view tree, joined by "|". */
    static String text(View v) {
        // A view that is not VISIBLE drops its whole subtree, so hidden labels never reach
        // assertions.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Depth-first: a TextView's text comes first, then its children's, each followed by "|".
        // For example, a row with "2", "+" and "Espresso" reads "2|+|Espresso|".
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    String title() {
        return String.valueOf(mba.getSupportActionBar().getTitle());
    }

    List<ItemsInOrder> lines() {
        // Lines of the activity's current order sorted by id, so index 0 is the first line added.
        return new Select().from(ItemsInOrder.class).where("orders=?", mba.getOrder().getId()).orderBy("id ASC").execute();
    }

    /** Taps the row of an adapter view that shows label. */
    void tap(int id, String label, boolean longPress) {
        tap(mba.findViewById(id), label, longPress);
    }

    static void tap(AdapterView<?> list, String label, boolean longPress) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds a fresh row, used only to read its text and to
            // take the click.
            View row = list.getAdapter().getView(i, null, list);
            if (text(row).contains(label)) {
                // A long press calls the list's long-click listener directly. A row with its own
                // click listeners is clicked itself; otherwise the list's item click runs. The
                // position also serves as the id.
                if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
                else if (row.hasOnClickListeners()) row.performClick();
                else list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        // Fails the test when no row contains the label.
        fail(label + " not in " + list);
    }

    /**
     * The category is tapped first so the product grid lists that category's products.
     */
    void sell(String category, String product) {
        tap(R.id.categories, category, false);
        tap(R.id.gridView1, product, false);
    }

    MaterialDialog dialog() {
        idle();
        // Idles first so a dialog opened by the last action is showing, then takes the newest one.
        // The cast assumes a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    void pick(String label) {
        MaterialDialog d = dialog();
        for (int i = 0; i < d.getItems().size(); i++) {
            // Prefix match, so the label need not be the item's whole text.
            if (d.getItems().get(i).toString().startsWith(label)) {
                // Calls the dialog's selection handler for row i with a throwaway view, as a tap
                // on that row would.
                d.onItemSelected(d, new View(mba), i, d.getItems().get(i), false);
                idle();
                return;
            }
        }
        fail(label + " not in " + d.getItems());
    }

    static void press(MaterialDialog d, DialogAction action) {
        d.getActionButton(action).performClick();
        idle();
    }

    /** A keyboard-wedge scanner: the code's keys, then Enter. */
    void scan(String code) {
        // Turns the code into the key events a virtual keyboard would produce and feeds them
        // through the activity, followed by a single Enter key-down.
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) mba.dispatchKeyEvent(e);
        mba.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** The last request the stand-in received for method and path, or null. */
    static JsonObject received(String method, String path) {
        JsonObject found = null;
        for (JsonElement r : BackofficeStandIn.state().getAsJsonArray("requests")) {
            JsonObject o = r.getAsJsonObject();
            // path is matched as a regular expression, and the last matching request wins.
            if (o.get("method").getAsString().equals(method) && o.get("path").getAsString().matches(path)) found = o;
        }
        return found;
    }

    @Test
    public void orderOpensOnFirstActionAndTheDeskClearsAfterwards() {
        // With pref_use_checks_default on, cancelling the order lands on ChecksFragment, as the
        // end of the test checks.
        pref("pref_use_checks_default", true);
        open();
        assertTrue(title().startsWith("Kavárna U Lípy"));
        assertTrue(shows(R.id.cashdesk_orderlist_header).contains(mba.getString(R.string.AddCustomer)));
        assertTrue(shows(R.id.cashdesk_orderlist_header).contains(mba.getString(R.string.AddTable)));
        assertEquals(mba.getString(R.string.OpenBills), shows(R.id.cashdesk_order).replace("|", ""));
        assertEquals(View.VISIBLE, mba.findViewById(R.id.couponLayout).getVisibility());
        // No draft order exists before the first action.
        assertEquals(0, new Select().from(Orders.class).where("status=0").count());

        // Tapping pay on an empty desk opens a status-0 draft order and turns the order button
        // from Open bills to Save.
        click(R.id.gotopay);
        Orders order = mba.getOrder();
        assertNotNull(order);
        assertEquals(0, ((Orders) new Select().from(Orders.class).where("id=?", order.getId()).executeSingle()).getStatus());
        assertTrue(title().startsWith(order.getName() + " - "));
        assertEquals(mba.getString(R.string.Save), shows(R.id.cashdesk_order).replace("|", ""));

        // Cancelling an order that has no lines deletes its row altogether.
        click(R.id.cashdesk_cancel);
        assertNull(mba.getOrder());
        assertNull(new Select().from(Orders.class).where("id=?", order.getId()).executeSingle());
        assertTrue(mba.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof cz.welrario.pos.checks.ChecksFragment);
    }

    @Test
    public void productsFromTheGridQuantityDialogAndSearch() {
        open();
        // Selling the same product twice raises one line's amount to 2 instead of adding a second
        // line.
        sell("Káva", "Espresso");
        sell("Káva", "Espresso");
        tap(R.id.categories, "Jídlo", false);
        // A long press opens the quantity dialog, where 3 becomes the croissant line's amount.
        tap(R.id.gridView1, "Croissant", true);
        MaterialDialog amount = dialog();
        amount.getInputEditText().setText("3");
        press(amount, DialogAction.POSITIVE);
        // The query "caj", typed without the diacritic, still finds "Čaj".
        desk.searchView.setQuery("caj", false);
        idle();
        tap(R.id.gridView1, "Čaj", false);

        List<ItemsInOrder> lines = lines();
        assertEquals(3, lines.size());
        assertEquals("Espresso", lines.get(0).getName());
        assertEquals(2.0, lines.get(0).getAmount(), 0);
        assertEquals(3.0, lines.get(1).getAmount(), 0);
        assertEquals("Čaj", lines.get(2).getName());
        // Worked total: 2 × 45 for Espresso is 90.00, plus 117.00 for the croissants, plus Čaj at
        // 45.00, giving 252.00.
        assertEquals("252.00 Kč", shows(R.id.gotopay).replace("|", ""));
        String cart = shows(R.id.listView1);
        assertTrue(cart, cart.contains("2|+|Espresso|90.00 Kč") && cart.contains("3|+|Croissant|117.00 Kč"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phoneCalcTabSumsAFreeAmountUnderTheChosenTax() {
        // The name given to the free-amount line that the calculator adds.
        pref("pref_default_calc_name", "Volná částka");
        open();
        TabLayout tabs = mba.findViewById(R.id.sliding_tabs);
        assertEquals(mba.getString(R.string.Calc), tabs.getTabAt(0).getText().toString());
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        idle();
        // An operator as the first key starts from 0, and tapping the result works it out.
        for (int key : new int[]{R.id.cashdesk_calc_multiple, R.id.cashdesk_calc_3, R.id.cashdesk_calc_plus, R.id.cashdesk_calc_5, R.id.cashdesk_calc_amount}) click(key);
        // An operator first starts from 0: 0 × 3 + 5 gives 5, shown with two decimals.
        assertEquals("5.00", shows(R.id.cashdesk_calc_amount).replace("|", ""));
        // After four taps on cashdesk_calc_amount_image, the display shows only the new
        // expression, with nothing left of "5.00".
        for (int i = 0; i < 4; i++) click(R.id.cashdesk_calc_amount_image);
        for (int key : new int[]{R.id.cashdesk_calc_5, R.id.cashdesk_calc_0, R.id.cashdesk_calc_plus, R.id.cashdesk_calc_2, R.id.cashdesk_calc_5}) click(key);
        assertEquals("50+25", shows(R.id.cashdesk_calc_amount).replace("|", ""));
        ViewGroup vat = mba.findViewById(R.id.cashdesk_calc_taxes);
        // The tax buttons in order. Child 2 is 21 %, and tapping it adds the evaluated 50 + 25 =
        // 75 as a line at that rate.
        assertEquals("0 %|12 %|21 %|", text(vat));
        vat.getChildAt(2).performClick();
        idle();

        List<ItemsInOrder> lines = lines();
        assertEquals(1, lines.size());
        assertEquals("Volná částka", lines.get(0).getName());
        assertEquals(75, lines.get(0).getPrice(), 0);
        assertEquals(21, lines.get(0).getTax().getTax(), 0);
        // On this phone layout the cart list sits on the last tab.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        idle();
        assertTrue(shows(R.id.listView1), shows(R.id.listView1).contains("Volná částka|75.00 Kč"));
    }

    void keys(String prefix, String keys) {
        for (char k : keys.toCharArray()) {
            // Characters map to view ids by name: 'x' becomes prefix + "multiple", '%' becomes
            // prefix + "discount", and a digit stays itself. For example, '2' resolves
            // cashdesk_optional_2 through getIdentifier.
            String name = k == 'x' ? "multiple" : k == '%' ? "discount" : String.valueOf(k);
            click(mba.getResources().getIdentifier(prefix + name, "id", mba.getPackageName()));
        }
    }

    @Test
    public void sellingNeedsAnOpenShiftAndACustomComposedItemGoesInOnce() {
        pref("pref_use_shifts", true);
        open();
        sell("Káva", "Espresso");
        // With shifts required and none open, selling shows the Open shift dialog and adds no
        // line.
        MaterialDialog shift = dialog();
        assertEquals(mba.getString(R.string.OpenShift), shift.getTitleView().getText().toString());
        assertEquals(0, new Select().from(ItemsInOrder.class).count());
        press(shift, DialogAction.POSITIVE);
        assertTrue(mba.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ShiftsFragment);

        pref("pref_use_shifts", false);
        // A fresh activity, now with shifts switched off.
        open();
        sell("Káva", "Cappuccino");
        // Cappuccino first opens a dialog, which is declined. Selling it again raises a toast and
        // leaves a single line.
        press(dialog(), DialogAction.NEGATIVE);
        sell("Káva", "Cappuccino");
        assertEquals(mba.getString(R.string.compose_already_in_cart), ShadowToast.getTextOfLatestToast());
        assertEquals(1, lines().size());
    }

    @Test
    public void freeLinesAndPluFromTheOptionalPad() {
        open();
        tap(R.id.categories, mba.getString(R.string.OptionalItem), false);
        assertEquals(View.VISIBLE, mba.findViewById(R.id.cashdesk_optional).getVisibility());
        // Typing 120 then add gives a free line named Prodej at 120 with the 12 % rate.
        keys("cashdesk_optional_", "120");
        click(R.id.cashdesk_optional_add);
        // 'x' is the multiply key: the display reads "25 x 2", and the line added has price 25 and
        // amount 2.
        keys("cashdesk_optional_", "25x2");
        assertEquals("25 x 2", shows(R.id.cashdesk_optional_amount).replace("|", ""));
        click(R.id.cashdesk_optional_add);
        keys("cashdesk_optional_", "7");
        // A number followed by plu looks up a product by its PLU: 7 adds Voda 0,5 l, while 99
        // matches nothing and only raises the PluNotFound toast.
        click(R.id.cashdesk_optional_plu);
        keys("cashdesk_optional_", "99");
        click(R.id.cashdesk_optional_plu);
        assertEquals(mba.getString(R.string.PluNotFound), ShadowToast.getTextOfLatestToast());

        List<ItemsInOrder> lines = lines();
        assertEquals(3, lines.size());
        assertEquals("Prodej", lines.get(0).getName());
        assertEquals(120.0, lines.get(0).getPrice(), 0);
        assertEquals(12, lines.get(0).getTax().getTax(), 0);
        assertEquals(25.0, lines.get(1).getPrice(), 0);
        assertEquals(2.0, lines.get(1).getAmount(), 0);
        assertEquals("Voda 0,5 l", lines.get(2).getName());
        // 120 + 25 × 2 + the Voda 0,5 l line makes 205.00, so that line is 35.00.
        assertEquals("205.00 Kč", shows(R.id.gotopay).replace("|", ""));
    }

    @Test
    public void scannedItemCustomerAndUnknownCode() {
        open();
        // An item's barcode adds that item, while "sc0002" attaches a customer instead, as the
        // next assertions show.
        scan("8594000000017");
        assertEquals("Voda 0,5 l", lines().get(0).getName());
        scan("sc0002");
        assertEquals("Tomáš Černý", mba.getOrder().getCustomer().getName());
        assertTrue(shows(R.id.cashdesk_orderlist_header).contains("Tomáš Černý"));

        // An unknown code is looked up at /barcode/<code>. The dialog shows the code at once and
        // the not-found text once the reply arrives.
        scan("4006381333931");
        waitFor(() -> received("GET", "/barcode/4006381333931") != null);
        MaterialDialog notFound = dialog();
        assertTrue(text(notFound.getCustomView()).contains("4006381333931"));
        waitFor(() -> text(notFound.getCustomView()).contains(mba.getString(R.string.BarcodeNotFound)));
        // Confirming opens the item dialog with the scanned code already in its barcode field.
        press(notFound, DialogAction.POSITIVE);
        MaterialDialog itemDialog = dialog();
        assertEquals("4006381333931", ((TextView) itemDialog.getCustomView().findViewById(R.id.item_dialog___barcode)).getText().toString());
    }

    @Test
    public void variantOfAMasterAndModifiersOfALine() {
        open();
        sell("Nápoje", "Limonáda");
        // Selling Limonáda asks for a variant, and the chosen variant's name and price of 79 go on
        // the line.
        pick("Limonáda 0,5 l");
        sell("Káva", "Latte");
        MaterialDialog modifiers = dialog();
        assertTrue(modifiers.getItems().toString(), modifiers.getItems().get(0).toString().startsWith("Extra shot"));
        // Ticks the first modifier, Extra shot, which is then stored in the Latte line's
        // modifiers.
        modifiers.setSelectedIndices(new Integer[]{0});
        press(modifiers, DialogAction.POSITIVE);

        List<ItemsInOrder> lines = lines();
        assertEquals("Limonáda 0,5 l", lines.get(0).getName());
        assertEquals(79.0, lines.get(0).getPrice(), 0);
        assertEquals("Extra shot", lines.get(1).getModifiers().get(0).getName());
        assertTrue(shows(R.id.listView1).contains("Extra shot"));
    }

    @Test
    public void weighedItemTakesTheTypedWeight() {
        open();
        sell("Jídlo", "Mandle");
        MaterialDialog weight = dialog();
        // 0.25 kg of a weighed item comes to 120.00, which puts the per-kilogram price at 480.00.
        weight.getInputEditText().setText("0.25");
        press(weight, DialogAction.POSITIVE);
        ItemsInOrder line = lines().get(0);
        assertEquals(0.25, line.getAmount(), 0);
        assertTrue(line.isWeigh());
        assertTrue(shows(R.id.listView1), shows(R.id.listView1).contains("0.25 kg"));
        assertEquals("120.00 Kč", shows(R.id.gotopay).replace("|", ""));
    }

    @Test
    public void depositBottleFollowsItsItem() {
        open();
        // Selling Pivo also adds its deposit line, which points back to it through dependent_item.
        sell("Nápoje", "Pivo");
        List<ItemsInOrder> lines = lines();
        assertEquals(2, lines.size());
        assertEquals("Záloha lahev", lines.get(1).getName());
        assertEquals(lines.get(0).getId(), lines.get(1).getDependent_item().getId());
        String cart = shows(R.id.listView1);
        assertTrue(cart, cart.contains("↳ 1.0x Záloha lahev 3.00 Kč"));
        ((ViewGroup) ((ViewGroup) mba.findViewById(R.id.listView1)).getChildAt(0)).findViewById(R.id.iiiPlus).performClick();
        // Raising the beer to 2 raises the deposit to 2 as well: 116.00 = 2 × 55.00 for Pivo + 2 ×
        // 3.00 deposit.
        idle();
        assertEquals(2.0, lines().get(1).getAmount(), 0);
        assertEquals("116.00 Kč", shows(R.id.gotopay).replace("|", ""));
    }

    @Test
    public void cartLinePlusMinusDiscountNoteAndDelete() {
        open();
        sell("Káva", "Espresso");
        row(0).findViewById(R.id.iiiPlus).performClick();
        idle();
        assertEquals(2.0, lines().get(0).getAmount(), 0);
        row(0).findViewById(R.id.iiiMinus).performClick();
        idle();
        assertEquals(1.0, lines().get(0).getAmount(), 0);

        // Tapping the row's wrapper opens the line editor. The discount and note dialogs open on
        // top of it and return to it.
        row(0).findViewById(R.id.iiiWrapper).performClick();
        MaterialDialog edit = dialog();
        click(edit, R.id.adddiscount);
        MaterialDialog discount = dialog();
        type(discount, R.id.percentage, "10");
        type(discount, R.id.name, "Stálý host");
        press(discount, DialogAction.POSITIVE);
        // The editor shows the line discount as a percentage with one decimal.
        assertEquals("10.0%", text(edit.getCustomView().findViewById(R.id.itemInCartAddDiscount)).replace("|", ""));
        click(edit, R.id.addnote);
        MaterialDialog note = dialog();
        type(note, R.id.name, "bez cukru");
        click(note, R.id.button);
        // Plus in the editor raises the amount to 2, and saveItem stores it together with the
        // discount and note.
        click(edit, R.id.itemInCartPlus);
        click(edit, R.id.saveItem);

        ItemsInOrder line = lines().get(0);
        assertEquals(2.0, line.getAmount(), 0);
        assertEquals(10, line.getDiscount(), 0);
        assertEquals("bez cukru", line.getNote());
        String cart = shows(R.id.listView1);
        assertTrue(cart, cart.contains("bez cukru") && cart.contains("Stálý host 10.0 %") && cart.contains("81.00 Kč"));
        // 2 × 45 = 90, less 10 %, gives 81.00.
        assertEquals("81.00 Kč", pay());

        row(0).findViewById(R.id.iiiWrapper).performClick();
        // Deleting the line is posted to /pos/events as an item_removed event.
        click(dialog(), R.id.deleteItem);
        assertTrue(lines().isEmpty());
        waitFor(() -> eventSent("item_removed"));
    }

    @Test
    public void managerPinDeletesTheLineAskedFor() {
        // With quick draft cancel off, deleting a line needs a manager PIN; employee 12 is logged
        // in first.
        pref("pref_allow_quick_draft_cancel", false);
        logIn(12);
        open();
        sell("Jídlo", "Croissant");
        sell("Jídlo", "Cheesecake");
        // The names are read before deleting. That shows the PIN removed row 1, kept row 0, and
        // that the event names the removed item.
        String asked = desk.dataItemsInInvoice.get(1).getName(), kept = desk.dataItemsInInvoice.get(0).getName();
        row(1).findViewById(R.id.iiiWrapper).performClick();
        click(dialog(), R.id.deleteItem);
        pin("1234");
        assertEquals(1, lines().size());
        assertEquals(kept, lines().get(0).getName());
        waitFor(() -> eventSent("item_removed"));
        assertTrue(received("POST", "/pos/events").toString().contains("\"item_name\":\"" + asked + "\""));
    }

    @Test
    public void automaticManualAndLimitedOrderDiscount() {
        // The automatic discount now applies at any time: 20 % off 45 leaves 36.00.
        happyHour(true);
        logIn(12);
        open();
        sell("Káva", "Espresso");
        assertEquals(20, mba.getOrder().getDiscount(), 0);
        assertTrue(shows(R.id.cashdesk_discount), shows(R.id.cashdesk_discount).contains("Happy hour|20.0%"));
        assertEquals("36.00 Kč", pay());

        click(R.id.cashdesk_discount);
        MaterialDialog d = dialog();
        type(d, R.id.percentage, "15");
        type(d, R.id.name, "Stálý host");
        press(d, DialogAction.POSITIVE);
        // 15 % is over the limit, so a toast ending in " 10%" appears, the 20 % stays, and a
        // discount_override event is posted.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" 10%"));
        assertEquals(20, mba.getOrder().getDiscount(), 0);
        waitFor(() -> eventSent("discount_override"));
        // The same dialog object d takes the second value, 10 %, which is accepted.
        type(d, R.id.percentage, "10");
        press(d, DialogAction.POSITIVE);
        assertEquals(10, mba.getOrder().getDiscount(), 0);
        // A manual discount carries no discount_id, and 45 less 10 % is 40.50.
        assertNull(mba.getOrder().getDiscount_id());
        assertTrue(shows(R.id.cashdesk_discount).contains("Stálý host|10.0%"));
        assertEquals("40.50 Kč", pay());

        click(R.id.cashdesk_discount);
        // The neutral button removes the order discount, restoring 45.00.
        press(dialog(), DialogAction.NEUTRAL);
        assertEquals(0, mba.getOrder().getDiscount(), 0);
        assertEquals("45.00 Kč", pay());
    }

    @Test
    public void couponFromTheLegacyHostLowersTheTotal() {
        open();
        sell("Káva", "Espresso");
        sell("Káva", "Latte");
        // The Latte dialog is declined, so Latte goes in without modifiers.
        press(dialog(), DialogAction.NEGATIVE);
        // The accepted coupon stores a Coupons row of 50 against the order. The two lines come to
        // 114.00 before it and 64.00 after.
        scan("sl0001");
        waitFor(() -> "Kupon přijat".equals(ShadowToast.getTextOfLatestToast()));
        Coupons coupon = new Select().from(Coupons.class).where("orders=?", mba.getOrder().getId()).executeSingle();
        assertEquals(50, coupon.getAmount(), 0);
        assertEquals("Sleva 50 Kč na další nákup", coupon.getName());
        assertEquals(71, coupon.getCloudId());
        assertEquals("64.00 Kč", pay());
        assertEquals("sl0001", received("POST", "/android/json/33/getCouponLoyaltyOffNextPurchase/?").getAsJsonObject("body").get("barcode").getAsString());

        // A second coupon is refused with "Kupon již byl použit", and no second row is stored.
        scan("sl0002");
        waitFor(() -> "Kupon již byl použit".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new Select().from(Coupons.class).count());
    }

    @Test
    public void loyaltyCardFromTheBackofficeGivesItsReward() {
        open();
        // The card is fetched at /loyalty/lc0001. The order then carries the card uuid and the
        // card's customer.
        scan("lc0001");
        waitFor(() -> mba.getOrder() != null && "lc0001".equals(mba.getOrder().getLoyaltyCardUuid()));
        idle();
        assertNotNull(received("GET", "/loyalty/lc0001"));
        assertEquals("Marie Dvořáková", mba.getOrder().getCustomer().getName());
        assertTrue(shows(R.id.cashdesk_orderlist_header), shows(R.id.cashdesk_orderlist_header).contains("lc0001"));

        sell("Káva", "Espresso");
        sell("Káva", "Espresso");
        List<ItemsInOrder> lines = lines();
        assertEquals(2, lines.size());
        // Two espressos under this card give one LoyaltyCardItemOrder row and an order discount of
        // 10.
        assertEquals(1, new Select().from(LoyaltyCardItemOrder.class).count());
        assertEquals(10, mba.getOrder().getDiscount(), 0);
        assertEquals("40.50 Kč", pay());
        for (int i = 0; i < desk.dataItemsInInvoice.size(); i++) {
            // Tapping a line that carries the loyalty discount raises a toast instead of opening
            // the editor.
            if (desk.dataItemsInInvoice.get(i).hasLoyaltyDiscount()) row(i).findViewById(R.id.iiiWrapper).performClick();
        }
        assertEquals(mba.getString(R.string.LoyaltyItemCannotBeEdited), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customerFromTheSearchScreenThenDetached() {
        open();
        sell("Káva", "Espresso");
        click(R.id.container_customer);
        // The customer search is a separate activity, built here from the started intent, and it
        // finishes once a customer is tapped.
        Intent search = shadowOf(mba).getNextStartedActivity();
        assertEquals(SearchCustomers.class.getName(), search.getComponent().getClassName());
        SearchCustomers screen = Robolectric.buildActivity(SearchCustomers.class, search).setup().get();
        tap((AdapterView<?>) screen.findViewById(R.id.customerslist), "Marie Dvořáková", false);
        assertTrue(screen.isFinishing());
        // Only after the desk is paused and resumed does the order show the chosen customer.
        ctl.pause().resume();
        idle();

        Orders order = stored(mba.getOrder());
        assertEquals("Marie Dvořáková", order.getCustomer().getName());
        // This customer brings a 10 % discount, so 45 becomes 40.50. Detaching the customer
        // removes both the customer and the discount.
        assertEquals(10, order.getDiscount(), 0);
        assertTrue(shows(R.id.cashdesk_orderlist_header).contains("Marie Dvořáková"));
        assertEquals("40.50 Kč", pay());

        click(R.id.container_customer_detach);
        assertNull(mba.getOrder().getCustomer());
        assertEquals(0, mba.getOrder().getDiscount(), 0);
        assertTrue(shows(R.id.cashdesk_orderlist_header).contains(mba.getString(R.string.AddCustomer)));
        assertEquals("45.00 Kč", pay());
    }

    @Test
    public void tableChosenThroughItsCategoryThenDetached() {
        open();
        click(R.id.tablename);
        // Tables are chosen from two lists, category then table. Tapping tablename again detaches
        // the table.
        pick("Interiér");
        pick("Stůl 2");
        assertEquals("Stůl 2", stored(mba.getOrder()).getTable().getName());
        assertTrue(shows(R.id.cashdesk_add_table).contains("Stůl 2"));
        click(R.id.tablename);
        assertNull(stored(mba.getOrder()).getTable());
        assertTrue(shows(R.id.cashdesk_add_table).contains(mba.getString(R.string.AddTable)));
    }

    /** Opens an order from its tile in Open bills, reached by the cash desk's Open bills button. */
    void fromOpenBills(String name) {
        click(R.id.cashdesk_order);
        // ScreensTill.click taps the tile with that name in the open-bills grid.
        cz.welrario.pos.testing.ScreensTill.click(mba.findViewById(R.id.checkGridView), name);
        idle();
    }

    @Test
    public void pushedEshopOrderIsApprovedSentForDeliveryThenPaid() {
        // Local orders are deleted so the pushed order is the only one present.
        new Delete().from(Orders.class).execute();
        // The backoffice still holds a shift that an earlier install of this till left open.
        BackofficeStandIn.post("/shift", "{\"auth_token\":\"c1-7f3a9d2e5b8c4a61\",\"amount\":50}");
        pref("pref_use_shifts", true);
        open();
        // openShift must still return a result while the backoffice already holds an open shift.
        assertNotNull(cz.welrario.pos.testing.OthersSession.openShift(mba, "100"));
        android.os.Bundle push = new android.os.Bundle();
        push.putString("object", "order");
        push.putString("id", "401");
        // A push with object order and id 401 makes the app fetch /orders/401 and store it locally
        // with status 7.
        Robolectric.buildService(cz.welrario.pos.fcm.MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(push));
        waitFor(() -> new Select().from(Orders.class).where("cloudId=?", 401).exists());
        Orders eshop = new Select().from(Orders.class).where("cloudId=?", 401).executeSingle();
        assertEquals(7, eshop.getStatus());
        assertNotNull(received("GET", "/orders/401"));

        // Each visit from Open bills moves the order on with one pay tap. It goes from 7 to 2
        // while APPROVED is shown, from 2 to 6 while OnDelivery is shown, then to 1 through
        // payment, and each step is sent with that status_id.
        fromOpenBills("E-shop #401");
        assertTrue(pay(), pay().startsWith(mba.getString(R.string.APPROVED) + " 173.00"));
        click(R.id.tablename);
        // On this order the table button opens a dialog containing the address text, which is
        // dismissed before going on.
        assertTrue(text(dialog().getCustomView()).contains("Slezská 40"));
        dialog().dismiss();
        click(R.id.gotopay);
        assertEquals(2, stored(eshop).getStatus());
        assertEquals("2", sent(eshop).get("status_id").getAsString());

        fromOpenBills("E-shop #401");
        assertTrue(pay().startsWith(mba.getString(R.string.OnDelivery)));
        click(R.id.gotopay);
        assertEquals(6, stored(eshop).getStatus());
        assertEquals("6", sent(eshop).get("status_id").getAsString());

        fromOpenBills("E-shop #401");
        click(R.id.gotopay);
        // The payment screen is a separate activity built from the started intent. The first
        // method is chosen, processed and finished, and then RESULT_OK is handed back to the desk.
        Intent payIntent = shadowOf(mba).getNextStartedActivity();
        cz.welrario.pos.dialog.PaymentDialog pd = Robolectric.buildActivity(cz.welrario.pos.dialog.PaymentDialog.class, payIntent).setup().get();
        // A full second of looper time lets the payment screen finish loading its methods.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AdapterView<?> methods = pd.findViewById(R.id.listviewPaymentSelect);
        methods.getAdapter().getView(0, null, methods).findViewById(R.id.payment_linear).performClick();
        pd.findViewById(R.id.goToProcess).performClick();
        pd.findViewById(R.id.buttonPaymentFinish).performClick();
        shadowOf(mba).receiveResult(payIntent, android.app.Activity.RESULT_OK, null);
        idle();
        assertEquals(1, stored(eshop).getStatus());
        assertEquals("1", sent(eshop).get("status_id").getAsString());
    }

    @Test
    public void namedOrderSavedToATable() {
        open();
        sell("Káva", "Espresso");
        // The order menu item names the order, and the title then starts with that name.
        shadowOf(mba).clickMenuItem(R.id.order);
        MaterialDialog name = dialog();
        type(name, R.id.name, "Jan");
        click(name, R.id.button);
        assertTrue(title().startsWith("Jan - "));
        Orders order = mba.getOrder();

        // Saving an order that has lines asks for a table category, then a table. The order is
        // stored with status 2, leaves the desk, and is sent with its name as the note.
        click(R.id.cashdesk_order);
        pick("Terasa");
        pick("Terasa 1");
        Orders saved = stored(order);
        assertEquals(2, saved.getStatus());
        assertEquals("Jan", saved.getName());
        assertEquals("Terasa 1", saved.getTable().getName());
        assertNull(mba.getOrder());
        assertEquals(mba.getString(R.string.OpenBills), shows(R.id.cashdesk_order).replace("|", ""));
        JsonObject sent = sent(order);
        assertEquals("2", sent.get("status_id").getAsString());
        assertEquals(order.getUuid(), sent.get("uuid").getAsString());
        assertEquals("Jan", sent.get("note").getAsString());
    }

    @Test
    public void voidNeedsAReasonAndAManagerPin() {
        pref("pref_allow_quick_draft_cancel", false);
        logIn(12);
        open();
        sell("Káva", "Espresso");
        Orders order = mba.getOrder();
        click(R.id.cashdesk_cancel);
        MaterialDialog reason = dialog();
        // The void note ends up as the order's name, while cancel_reason gets the CancelBeforePaid
        // text.
        type(reason, R.id.note, "Zákazník odešel");
        click(reason, R.id.button);
        // A wrong PIN only raises the ThePinIsIncorrect toast; the right one completes the void
        // with status 4.
        pin("9999");
        assertEquals(mba.getString(R.string.ThePinIsIncorrect), ShadowToast.getTextOfLatestToast());
        pin("1234");

        Orders voided = stored(order);
        assertEquals(4, voided.getStatus());
        assertEquals("Zákazník odešel", voided.getName());
        assertEquals(mba.getString(R.string.CancelBeforePaid), voided.getCancel_reason());
        assertNull(mba.getOrder());
        assertEquals("4", sent(order).get("status_id").getAsString());
        waitFor(() -> eventSent("order_void_reason"));
    }

    @Test
    public void currencyLabelSwitchesTheShownTotals() {
        open();
        // The setCurrency menu item stays hidden; the currency is switched from the label on the
        // optional pad instead.
        assertFalse(((androidx.appcompat.widget.Toolbar) mba.findViewById(R.id.toolbar)).getMenu().findItem(R.id.setCurrency).isVisible());
        tap(R.id.categories, mba.getString(R.string.OptionalItem), false);
        click(R.id.currency_text);
        pick("EUR");
        assertEquals("€", shows(R.id.currency_text).replace("|", ""));
        tap(R.id.categories, "Káva", false);
        tap(R.id.gridView1, "Espresso", false);
        // The line keeps its price of 45 in the base currency; only the shown total is converted,
        // to 1.79 €.
        assertEquals(45, lines().get(0).getPrice(), 0);
        assertEquals("1.79 €", pay());
    }

    @Test
    public void itemCreatedThenEditedFromTheCashDesk() {
        open();
        shadowOf(mba).clickMenuItem(R.id.createItem);
        MaterialDialog d = dialog();
        type(d, R.id.item_dialog___name, "Bábovka");
        type(d, R.id.item_dialog___price, "49");
        // generate_ean fills in a barcode, which is later typed into the edit prompt to find the
        // item. Spinner position 2 gives the 12 % rate.
        click(d, R.id.item_dialog___generate_ean);
        ((android.widget.Spinner) d.getCustomView().findViewById(R.id.item_dialog___taxrate)).setSelection(2);
        press(d, DialogAction.POSITIVE);
        // Waits for both the POST /items request and the dialog closing. After that the stored
        // item has a cloud id.
        waitFor(() -> received("POST", "/items") != null && !d.isShowing());
        Items item = new Select().from(Items.class).where("name=?", "Bábovka").executeSingle();
        assertEquals(49, item.getPrice(), 0);
        assertEquals(12, item.getTax().getTax(), 0);
        assertTrue(item.getCloud_id() > 0);
        assertEquals("Bábovka", received("POST", "/items").getAsJsonObject("body").get("name").getAsString());

        shadowOf(mba).clickMenuItem(R.id.editItem);
        MaterialDialog prompt = dialog();
        type(prompt, R.id.name, item.getBarcode());
        click(prompt, R.id.button);
        MaterialDialog edit = dialog();
        assertEquals("Bábovka", ((TextView) edit.getCustomView().findViewById(R.id.item_dialog___name)).getText().toString());
        type(edit, R.id.item_dialog___price, "52");
        press(edit, DialogAction.POSITIVE);
        // The edit is sent as PUT /items/<cloud id>.
        waitFor(() -> received("PUT", "/items/" + item.getCloud_id()) != null);
        assertEquals(52, ((Items) new Select().from(Items.class).where("id=?", item.getId()).executeSingle()).getPrice(), 0);

        // A decimal comma, as a Czech keyboard types it, is taken for the decimal point.
        shadowOf(mba).clickMenuItem(R.id.editItem);
        prompt = dialog();
        type(prompt, R.id.name, item.getBarcode());
        click(prompt, R.id.button);
        edit = dialog();
        type(edit, R.id.item_dialog___price, "52,5");
        press(edit, DialogAction.POSITIVE);
        waitFor(() -> ((Items) new Select().from(Items.class).where("id=?", item.getId()).executeSingle()).getPrice() == 52.5);
    }

    @Test
    public void turnOffButtonClosesTheApp() {
        // One active custom button with action 17. Clicking it finishes the activity.
        pref("pref_custom_buttons", "[{\"name_of_button\":\"Vypnout\",\"color_of_button\":\"#000000\",\"action\":\"17\",\"activated\":1}]");
        open();
        ViewGroup buttons = mba.findViewById(R.id.cashdesk_main_buttons);
        assertEquals("Vypnout", ((TextView) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(0).performClick();
        assertTrue(mba.isFinishing());
    }
}
