package cz.welrario.pos;

import static org.junit.Assert.*;
import static cz.welrario.pos.testing.ScreensTill.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.Shifts;

/** Warehouse documents on items and stock deposits on elements. */
@RunWith(AppTestRunner.class)
public class WarehouseTest {

    static JsonObject lastDocument() {
        JsonArray docs = bo("warehouse");
        return docs.get(docs.size() - 1).getAsJsonObject();
    }

    @Test
    public void writeOffOfAScannedItemReachesTheBackofficeStock() {
        MainBackofficeActivity a = open("1234");
        show(a, 11);
        // Screen 11 first shows a notice, which must be dismissed with read_btn before scanning.
        TextView notice = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertTrue(notice.getText().toString().startsWith("Tato funkce nebude již dlouho podporována."));
        ShadowDialog.getLatestDialog().findViewById(R.id.read_btn).performClick();

        scan(a, "8594000000017");
        assertEquals("Voda 0,5 l", dialog().getTitleView().getText().toString());
        dialog().getInputEditText().setText("3");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> true);
        // Each list row holds the quantity, a sign, the name and the price, separated by '|'.
        assertTrue(texts(a.findViewById(R.id.listView1)).contains("|3|+|Voda|105.00 Kč|"));
        a.findViewById(R.id.cashdesk_name).performClick();
        dialog().getInputEditText().setText("Rozbité");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        a.findViewById(R.id.gotopay).performClick();

        assertTrue(waitFor(() -> bo("warehouse").size() == 1));
        // The request's deposits field is a JSON string, so it is parsed again to read the first
        // line.
        JsonObject line = JsonParser.parseString(sent("POST", "/warehouse/work").get(0).getAsJsonObject().getAsJsonObject("body").get("deposits").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        // A write-off is document type 15, with the item id 107 and the typed note on its line.
        assertEquals(15, lastDocument().get("type").getAsInt());
        assertEquals(107, line.get("id").getAsLong());
        assertEquals("Rozbité", line.get("note").getAsString());
        // Element 303 ends at 45 here and at 72 after the stock-in; both match one starting stock,
        // since 45 + 3 = 72 - 24 = 48.
        assertTrue(waitFor(() -> row(Element.class, "cloud_id=?", 303).getQuantity() == 45));
        // The local order for the document is expected at status 4; the query also accepts 15, so
        // it finds the row in either state.
        assertEquals(4, row(Orders.class, "status=? OR status=?", 15, 4).getStatus());
    }

    @Test
    public void stockInOfAnElementIsSentAndTheBackofficeStockIsTaken() {
        MainBackofficeActivity a = open("1234");
        show(a, 9);
        assertEquals(a.getString(R.string.Naskladneni), a.getSupportActionBar().getTitle().toString());
        scan(a, "8594000000017");
        assertEquals("Voda 0,5 l", dialog().getTitleView().getText().toString());
        dialog().getInputEditText().setText("24");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> true);
        assertTrue(texts(a.findViewById(R.id.listView1)).contains("|24|+|Voda 0,5 l|216.00 Kč|"));
        a.findViewById(R.id.cashdesk_name).performClick();
        dialog().getInputEditText().setText("Dodávka");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        a.findViewById(R.id.gotopay).performClick();

        assertTrue(waitFor(() -> bo("warehouse").size() == 1));
        // A stock-in is document type 13, and its line carries the element's cloud id 303 rather
        // than an item id.
        assertEquals(13, lastDocument().get("type").getAsInt());
        JsonObject line = lastDocument().getAsJsonArray("lines").get(0).getAsJsonObject();
        assertEquals(303, line.get("id").getAsLong());
        assertEquals(24, line.get("quantity").getAsInt());
        assertEquals("Dodávka", line.get("note").getAsString());
        assertTrue(waitFor(() -> row(Element.class, "cloud_id=?", 303).getQuantity() == 72));
        // Once sent, the deposit no longer needs sending to the backoffice.
        assertFalse(row(Deposit.class, "status=?", 1).getNeedSendToBo());
    }

    @Test
    public void withoutAShiftAWriteOffAsksForOneAndOfflineAStockInWaits() {
        MainBackofficeActivity a = open("1234");
        MyApplication.setCurrentShift(null);
        show(a, 11);
        // Without a shift, opening the write-off screen only shows a dialog asking for a shift to
        // be opened.
        assertEquals(a.getString(R.string.BeforeSellIsOpenShiftNecessery), dialog().getContentView().getText().toString());

        MyApplication.setCurrentShift(row(Shifts.class, "local=1"));
        show(a, 9);
        scan(a, "8594000000017");
        dialog().getInputEditText().setText("24");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // With no active network, gotopay keeps the deposit flagged for a later send, and no POST
        // to /warehouse/work is made.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.findViewById(R.id.gotopay).performClick();
        assertEquals(a.getString(R.string.DepositSentBeLaterAuto), dialog().getContentView().getText().toString());
        assertTrue(row(Deposit.class, "status=?", 1).getNeedSendToBo());
        assertEquals(0, sent("POST", "/warehouse/work").size());
    }
}
