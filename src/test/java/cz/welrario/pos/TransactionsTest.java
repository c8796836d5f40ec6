package cz.welrario.pos;

import static org.junit.Assert.*;
import static cz.welrario.pos.testing.Till.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import cz.welrario.pos.models.Orders;

/** J67–J72: transactions, their detail, e-mail, return and cancel. */
@RunWith(AppTestRunner.class)
public class TransactionsTest {

    @Test
    public void j67_listShowsTheDaysPaidOrdersAndDownloadsTheDayFromTheBackoffice() {
        MainBackofficeActivity a = open("1234");
        Orders kept = pay(a, order(a, "A", null, 101, 2));
        Orders gone = pay(a, order(a, "B", null, 105, 1));
        gone.delete(); // sent, so the start-up clean-up removes it locally
        show(a, a.getMENU_TRANSACTION());
        View list = a.findViewById(R.id.orderListview);
        assertNotNull(find(list, "90,00 Kč"));
        assertNull(find(list, "39,00 Kč"));

        menu(a, R.id.daterange);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        Calendar today = Calendar.getInstance();
        ((DatePicker) shadowOf(picker).getView()).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> find(list, "39,00 Kč") != null));
        assertEquals(1, sent("POST", "/orders/filtered").size());
        assertNotNull(row(Orders.class, "uuid=?", gone.getUuid()));
    }
}
