/*
 * Exercises the shift screens of the main backoffice activity: opening a shift with counted cash,
 * closing it, and the block on closing while orders wait for upload. It also covers pay-ins, the
 * tip ceiling and the sales report. Each test signs in with OthersSession.main, navigates with
 * drawer() and types amounts with keypad() or direct key clicks. Results are read from toasts, the
 * latest dialog, views, the ActiveAndroid tables and the requests OthersSession.received recorded.
 * On the shifts screen the tests wait for the add key to be enabled before typing.
 */
package cz.welrario.pos.others;

import static cz.welrario.pos.testing.OthersSession.drawer;
import static cz.welrario.pos.testing.OthersSession.keypad;
import static cz.welrario.pos.testing.OthersSession.received;
import static cz.welrario.pos.testing.OthersSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.welrario.pos.AppTestRunner;
import cz.welrario.pos.CashdeskFragment;
import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.R;
import cz.welrario.pos.models.LineModel;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Report;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.salesFragment;
import cz.welrario.pos.testing.OthersSession;

/** Opening and closing a shift, its pending-work check, pay-in and the sales report. */
@RunWith(AppTestRunner.class)
public class ShiftsTest {

    @After
    public void close() {
        OthersSession.close();
    }

    /** Counted cash opens a shift (cash desk follows), and closing it shows the shift's report. */
    @Test
    public void openAndCloseShift() {
        MainBackofficeActivity main = OthersSession.main("1234");
        // A counted amount with two decimal points is refused, not opened as 0.
        drawer(main, OthersSession.SHIFTS);
        waitFor(() -> main.findViewById(R.id.cashdesk_calc_add).isEnabled(), 10);
        // Typing 1 . 2 . and then add must raise the multiple points toast and leave no current
        // shift.
        for (int key : new int[]{R.id.cashdesk_calc_1, R.id.cashdesk_calc_point, R.id.cashdesk_calc_2, R.id.cashdesk_calc_point, R.id.cashdesk_calc_add}) {
            main.findViewById(key).performClick();
        }
        assertEquals("multiple points", ShadowToast.getTextOfLatestToast());
        assertNull(main.getCurrentShift());
        // openShift types 500 and returns the stored shift; the cash desk fragment then fills
        // frame_container, and the /shift request carries amount 500 and employee 11.
        Shifts shift = OthersSession.openShift(main, "500");
        assertEquals(main.getString(R.string.ShiftIsOpened), ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof CashdeskFragment);
        JsonObject open = received("POST", "/shift").getAsJsonObject("body");
        assertEquals(500, open.get("amount").getAsInt());
        assertEquals(11, open.get("employee_id").getAsInt());
        assertEquals(500, shift.getAmountOnOpen(), 0);
        // A positive cloud id shows the id returned by the backoffice was saved on the local
        // shift.
        assertTrue(shift.getCloudId() > 0);

        // With a shift open, the shifts screen shows ShiftIsOpened as its headline, and typing 450
        // closes the shift rather than opening one, leaving the sales fragment shown.
        drawer(main, OthersSession.SHIFTS);
        assertEquals(main.getString(R.string.ShiftIsOpened), ((TextView) main.findViewById(R.id.headline)).getText().toString());
        waitFor(() -> main.findViewById(R.id.cashdesk_calc_add).isEnabled(), 10);
        keypad(main, "450");
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof salesFragment, 10);
        assertEquals(450, received("POST", "/shift/end").getAsJsonObject("body").get("amount").getAsInt());
        // The shift is looked up again by cloud id; a positive end time and no current shift show
        // it was closed locally as well as sent with amount 450.
        Shifts closed = new Select().from(Shifts.class).where("cloudId = ?", shift.getCloudId()).executeSingle();
        assertTrue(closed.getEndTime() > 0);
        assertNull(main.getCurrentShift());
    }

    /** An order not yet sent is counted on the shifts screen and closing the shift is refused. */
    @Test
    public void pendingOrderBlocksClosing() {
        MainBackofficeActivity main = OthersSession.main("1234");
        OthersSession.openShift(main, "500");
        Orders order = new Select().from(Orders.class).where("cloudId = ?", 401).executeSingle();
        // Flagging order 401 for upload is what the shifts screen counts as pending backoffice
        // work.
        order.setNeed_send_to_bo(true);
        order.save();

        drawer(main, OthersSession.SHIFTS);
        waitFor(() -> main.findViewById(R.id.cashdesk_calc_add).isEnabled(), 10);
        // The screen requests filtered orders with status 2. Row 2 of infoOfShifts is the
        // backoffice warning, with a count of 1 for the flagged order.
        assertEquals(2, received("POST", "/orders/filtered").getAsJsonObject("body").get("status").getAsInt());
        ListView info = main.findViewById(R.id.infoOfShifts);
        LineModel backoffice = (LineModel) info.getAdapter().getItem(2);
        assertEquals(main.getString(R.string.WarningShiftBackoffice), backoffice.getName());
        assertEquals("1", backoffice.getCollected());

        keypad(main, "450");
        // Closing is refused with a ShiftNotReadyToToggle dialog, and no /shift/end request is
        // made.
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.ShiftNotReadyToToggle), ((TextView) refused.findViewById(R.id.message)).getText().toString());
        assertNull(received("POST", "/shift/end"));
    }

    /** A typed pay-in with its reason reaches the backoffice with the shift and employee. */
    @Test
    public void payIn() {
        MainBackofficeActivity main = OthersSession.main("1234");
        Shifts shift = OthersSession.openShift(main, "500");
        drawer(main, OthersSession.PAYINPAYOUT);
        // Pressing button36 and typing 200 opens a reason dialog; its name field is filled and its
        // button confirms the pay-in.
        main.findViewById(R.id.button36).performClick();
        keypad(main, "200");
        MaterialDialog reason = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) reason.getCustomView().findViewById(R.id.name)).setText("Drobné do kasy");
        reason.getCustomView().findViewById(R.id.button).performClick();

        // The request sends the amount as the string 200, type_id 3, the reason and the open
        // shift's cloud id. The amount field then resets to 0 Kč.
        JsonObject sent = received("POST", "/payinspayouts").getAsJsonObject("body");
        waitFor(() -> main.getString(R.string.PayInPayOutAdded).equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()), 10);
        assertEquals("200", sent.get("amount").getAsString());
        assertEquals(3, sent.get("type_id").getAsInt());
        assertEquals("Drobné do kasy", sent.get("reason").getAsString());
        assertEquals(shift.getCloudId(), sent.get("shift_id").getAsLong());
        assertEquals("0 Kč", ((TextView) main.findViewById(R.id.cashdesk_calc_amount)).getText().toString());
    }

    /** A tip above what the employee has collected (the backoffice's ceiling) is refused before anything is sent. */
    @Test
    public void tipAboveCeilingRefused() {
        MainBackofficeActivity main = OthersSession.main("1234");
        OthersSession.openShift(main, "500");
        drawer(main, OthersSession.PAYINPAYOUT);
        main.findViewById(R.id.btnTips).performClick();
        assertNotNull(received("GET", "/tip/11"));
        // The expected ceiling text is MaxAmountOfGraduity followed by showMoneyNice(0), so any
        // positive tip is above it.
        String ceiling = main.getString(R.string.MaxAmountOfGraduity) + main.getBase().showMoneyNice(0);
        waitFor(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
            return message != null && ceiling.equals(message.getText().toString());
        }, 10);
        // A tip confirmed with no amount typed is refused the same way.
        keypad(main, "");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.button).performClick();
        // The refusal appears as the title of the latest dialog, with the same ceiling text.
        assertEquals(ceiling, ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        keypad(main, "50");
        MaterialDialog reason = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Typing 50 opens the reason dialog, and confirming it is refused with the ceiling title.
        // No pay-in request is sent.
        reason.getCustomView().findViewById(R.id.button).performClick();
        MaterialDialog refused = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(ceiling, refused.getTitleView().getText().toString());
        assertNull(received("POST", "/payinspayouts"));
    }

    /** The report the backoffice computes from the uploaded order of the shift is shown. */
    @Test
    public void salesReport() {
        MainBackofficeActivity main = OthersSession.main("1234");
        Shifts shift = OthersSession.openShift(main, "500");
        OthersSession.payEshopOrder(main);
        // The report is opened only after order 401 is uploaded (need_send_to_bo false), so the
        // backoffice's report includes it.
        waitFor(() -> !new Select().from(Orders.class).where("cloudId = ?", 401).<Orders>executeSingle().getNeed_send_to_bo(), 10);

        drawer(main, OthersSession.REPORT);
        // The report request carries the open shift's cloud id. The screen then shows 1
        // transaction, net sales of 154.46 and 173 collected by the first payment row, formatted
        // with showMoneyNice.
        assertEquals(shift.getCloudId(), received("POST", "/v3/register/report").getAsJsonObject("body").get("shiftId").getAsLong());
        waitFor(() -> "1".equals(((TextView) main.findViewById(R.id.transactions)).getText().toString()), 10);
        assertEquals(main.getBase().showMoneyNice(154.46), ((TextView) main.findViewById(R.id.net_sales)).getText().toString());
        ListView payments = main.findViewById(R.id.listviewPayments);
        assertEquals(main.getBase().showMoneyNice(173), ((Report) payments.getAdapter().getItem(0)).getCollected());
    }
}



