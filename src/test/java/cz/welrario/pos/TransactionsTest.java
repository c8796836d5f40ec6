package cz.welrario.pos;

import static org.junit.Assert.*;
import static cz.welrario.pos.testing.ScreensTill.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.JsonObject;

import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.testing.BackofficeStandIn;

/** Transactions, their detail, e-mail, return and cancel. */
@RunWith(AppTestRunner.class)
public class TransactionsTest {

    @Test
    public void listShowsTheDaysPaidOrdersAndDownloadsTheDayFromTheBackoffice() {
        MainBackofficeActivity a = open("1234");
        pay(a, order(a, "A", null, 101, 2));
        Orders gone = pay(a, order(a, "B", null, 105, 1));
        // Until the day is fetched again, the deleted sale must be missing from the list while the
        // kept one is listed.
        gone.delete(); // sent, so the start-up clean-up removes it locally
        show(a, a.getMENU_TRANSACTION());
        View list = a.findViewById(R.id.orderListview);
        assertNotNull(find(list, "90,00 Kč"));
        assertNull(find(list, "39,00 Kč"));

        // Picking today in the date range dialog downloads the day with one POST to
        // /orders/filtered; the deleted sale is then listed again and stored locally again under
        // its uuid.
        menu(a, R.id.daterange);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        Calendar today = Calendar.getInstance();
        ((DatePicker) shadowOf(picker).getView()).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> find(list, "39,00 Kč") != null));
        assertEquals(1, sent("POST", "/orders/filtered").size());
        assertNotNull(row(Orders.class, "uuid=?", gone.getUuid()));
    }

    /** Opens the day's transactions and the detail of the row showing the total. */
    static void detail(MainBackofficeActivity a, String total) {
        // Waits until view_finish is shown, which is how the detail screen is recognised; callers
        // pass the total exactly as the list row formats it.
        show(a, a.getMENU_TRANSACTION());
        click(a.findViewById(R.id.orderListview), total);
        assertTrue(waitFor(() -> a.findViewById(R.id.view_finish) != null && a.findViewById(R.id.view_finish).isShown()));
    }

    @Test
    public void detailShowsTheSaleItsLinesAndPayments() {
        MainBackofficeActivity a = open("1234");
        Orders o = pay(a, order(a, "A", null, 101, 2));
        detail(a, "90,00 Kč");
        // textView59 holds the total, textView41 the status and textView37 the invoice number with
        // a leading #.
        assertEquals("90,00 Kč", ((TextView) a.findViewById(R.id.textView59)).getText().toString());
        assertEquals(a.getString(R.string.Paid), ((TextView) a.findViewById(R.id.textView41)).getText().toString());
        assertEquals("#" + o.getInvoiceId(), ((TextView) a.findViewById(R.id.textView37)).getText().toString());
        // The data list includes the employee's full name and the sale's uuid; the lines list
        // includes the item name.
        String data = rows(a.findViewById(R.id.listView7));
        assertTrue(data.contains("Jana Nováková") && data.contains(o.getUuid()));
        assertTrue(rows(a.findViewById(R.id.listView6)).contains("Espresso"));
        // The closed action menu hides its buttons; a button the screen takes away is GONE.
        assertNotEquals(View.GONE, a.findViewById(R.id.transaction_detail_cancel).getVisibility());
        assertNotEquals(View.GONE, a.findViewById(R.id.transaction_detail_return).getVisibility());

        a.findViewById(R.id.transaction_detail_payments).performClick();
        // Each payment row starts with type and amount separated by '|', such as Cash|90.0| for
        // this cash sale.
        assertTrue(rows(dialog().getCustomView().findViewById(R.id.payments_listview)).startsWith("Cash|90.0|"));
    }

    @Test
    public void reprintMarksTheSaleForPrinting() {
        MainBackofficeActivity a = open("1234");
        Orders o = pay(a, order(a, "A", null, 101, 2));
        // need_print is cleared first, so only the reprint can set it again.
        o.setNeed_print(false);
        o.save();
        detail(a, "90,00 Kč");
        a.findViewById(R.id.transaction_detail_print).performClick();
        assertTrue(waitFor(() -> row(Orders.class, "id=?", o.getId()).isNeed_print()));
    }

    @Test
    public void emailsTheReceiptToATypedAddress() {
        MainBackofficeActivity a = open("1234");
        Orders o = pay(a, order(a, "A", null, 101, 2));
        detail(a, "90,00 Kč");
        a.findViewById(R.id.transaction_detail_email).performClick();
        dialog().getInputEditText().setText("jan@mail.example");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Odesílání účtenky na: jan@mail.example", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> BackofficeStandIn.state().getAsJsonArray("mails").size() == 1));
        JsonObject mail = BackofficeStandIn.state().getAsJsonArray("mails").get(0).getAsJsonObject();
        assertEquals("jan@mail.example", mail.get("to").getAsString());
        assertEquals(o.getCloudId(), mail.get("order_id").getAsLong());
        // The answer reaches the screen on the main thread; wait for it here, not in the next test.
        assertTrue(waitFor(() -> "Účtenka odeslána na e-mail: jan@mail.example".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void returnNeedsAManagerPinAndOpensTheCashDeskWithTheReturn() {
        // Logged in as 5678 without the manager right; the return asks for a manager PIN and
        // refuses this one.
        MainBackofficeActivity a = open("5678");
        Orders o = pay(a, order(a, "A", null, 101, 2));
        detail(a, "90,00 Kč");
        a.findViewById(R.id.transaction_detail_return).performClick();
        pin("5678");
        assertEquals(a.getString(R.string.ThePinIsIncorrect), ShadowToast.getTextOfLatestToast());
        pin("1234");
        // After the manager PIN, choosing the full return opens the cash desk with the return as
        // its order.
        pick(a.getString(R.string.dlg_return_full));
        waitFor(() -> true);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof CashdeskFragment);
        Orders back = a.getOrder();
        // The return points at the original sale, has its total negated (90 becomes -90) and stays
        // under the logged-in employee, not the manager.
        assertEquals(o.getId(), back.getDependentOrder().getId());
        assertEquals(-90.0, back.getCostTotal(), 0.001);
        assertEquals("Petr", back.getEmployee().getFirstname());
    }

    @Test
    public void cancelWithAReasonReachesTheBackoffice() {
        MainBackofficeActivity a = open("1234");
        Orders o = pay(a, order(a, "A", null, 101, 2));
        detail(a, "90,00 Kč");
        a.findViewById(R.id.transaction_detail_cancel).performClick();
        ((TextView) dialog().getCustomView().findViewById(R.id.note)).setText("Omyl");
        dialog().getCustomView().findViewById(R.id.button).performClick();
        assertTrue(waitFor(() -> "4".equals(boOrder(o.getUuid()).getAsJsonObject("order").get("status_id").getAsString())));
        assertEquals("Omyl", row(Orders.class, "id=?", o.getId()).getCancel_reason());
        assertTrue(waitFor(() -> ((TextView) a.findViewById(R.id.textView41)).getText().toString().endsWith("| Omyl")));
        assertEquals(View.GONE, a.findViewById(R.id.floatingMenu).getVisibility());
    }

    @Test
    public void withoutRight10OnlyOwnSalesAreListedAndWithoutAShiftNoReturnOrCancel() {
        MainBackofficeActivity a = open("5678");
        Orders jana = order(a, "J", null, 101, 2);
        // Jana's employee is set before paying, so this sale belongs to her and not to the
        // logged-in 5678.
        jana.setEmployee(row(Employees.class, "pin=?", "1234"));
        pay(a, jana);
        pay(a, order(a, "P", null, 105, 1));
        // Clearing the current shift must hide both return and cancel on the detail screen.
        MyApplication.setCurrentShift(null);
        detail(a, "39,00 Kč");
        // Only the logged-in employee's own 39,00 Kč sale is listed; Jana's 90,00 Kč sale is not.
        assertNull(find(a.findViewById(R.id.orderListview), "90,00 Kč"));
        assertEquals(View.GONE, a.findViewById(R.id.transaction_detail_return).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.transaction_detail_cancel).getVisibility());
    }
}
