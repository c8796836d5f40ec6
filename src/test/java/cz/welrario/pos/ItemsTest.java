/*
 * Drives the back-office item screens end to end: it opens the till, shows the items list, and
 * works the list, the barcode scanner and the item detail through their views and menu actions.
 * Each test then checks what reached the back office with sent and bo, and the local rows with
 * row. Because saving and deleting go through the back office before the local database changes,
 * the checks that follow them wait with waitFor rather than asserting at once.
 */
package cz.welrario.pos;

import static org.junit.Assert.*;
import static cz.welrario.pos.testing.ScreensTill.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;

import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.Items;

/** The items list and the item detail. */
@RunWith(AppTestRunner.class)
public class ItemsTest {

    /**
     * Opens the toolbar's search action, then puts the text into its SearchView without submitting
     * it (false), so the list filters as if typed.
     */
    static void search(MainBackofficeActivity a, String text) {
        menu(a, R.id.action_search);
        ((SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
        // The condition is already true, so this only hands control to waitFor once before the
        // caller reads the list.
        waitFor(() -> true);
    }

    @Test
    public void listSearchesAndAScannedBarcodeOpensTheItem() {
        MainBackofficeActivity a = open("1234");
        show(a, 7);
        ListView list = a.findViewById(R.id.itemsListview);
        // Five items are listed before any search, and one is left after "latte".
        assertEquals(5, list.getAdapter().getCount());
        search(a, "latte");
        // rows joins each row's texts with '|', so this checks the name and the formatted price of
        // the first row.
        assertTrue(rows(list).startsWith("Caffè latte|69,00 Kč|"));
        assertEquals(1, list.getAdapter().getCount());

        menu(a, R.id.barcode);
        // The barcode action starts an activity, and the test answers it as a scanner would, with
        // the code under "SCAN_RESULT".
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8594000000017"));
        waitFor(() -> a.findViewById(R.id.item_dialog___name) != null);
        assertEquals("Voda 0,5 l", ((TextView) a.findViewById(R.id.item_dialog___name)).getText().toString());
        // The detail shows the price as a plain number ("35.0"), not in the list's "69,00 Kč"
        // form.
        assertEquals("35.0", ((TextView) a.findViewById(R.id.item_dialog___price)).getText().toString());
    }

    @Test
    public void detailLoadsTheRecipeSavesAndDeletesThroughTheBackoffice() {
        MainBackofficeActivity a = open("1234");
        show(a, 7);
        search(a, "cappuccino");
        click(a.findViewById(R.id.itemsListview), "Cappuccino");
        // The recipe comes from the back office, so its rows appear only after that request is
        // answered.
        assertTrue(waitFor(() -> find(a.findViewById(R.id.item_detail___recipe_list), "Mléko") != null));
        assertNotNull(find(a.findViewById(R.id.item_detail___recipe_list), "Kávová zrna"));
        assertEquals(1, sent("GET", "/item/102/recipe").size());

        a.findViewById(R.id.item_detail_edit).performClick();
        ((TextView) a.findViewById(R.id.item_dialog___price)).setText("70");
        a.findViewById(R.id.item_detail_save).performClick();
        // Waits for both the PUT and the local row losing its need-sync flag, so the checks below
        // read the saved state.
        assertTrue(waitFor(() -> sent("PUT", "/items/102").size() == 1 && !row(Items.class, "cloud_id=?", 102).isNeedSync()));
        JsonObject put = sent("PUT", "/items/102").get(0).getAsJsonObject().getAsJsonObject("body");
        assertEquals("70.0", put.get("price").getAsString());
        // The PUT carries the whole recipe, its two ingredients, together with the new price.
        assertEquals(2, put.getAsJsonArray("recipe").size());
        assertEquals(70.0, row(Items.class, "cloud_id=?", 102).getPrice(), 0.001);

        search(a, "caj");
        click(a.findViewById(R.id.itemsListview), "Čaj");
        a.findViewById(R.id.item_detail_delete).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The local row goes only after the back office accepts the DELETE, so the test waits for
        // it.
        assertTrue(waitFor(() -> row(Items.class, "cloud_id=?", 104) == null));
        assertEquals(1, sent("DELETE", "/items/104").size());
        for (JsonElement i : bo("items")) assertNotEquals(104, i.getAsJsonObject().get("id").getAsLong());
    }

    @Test
    public void anUnknownBarcodeIsLookedUpANewItemIsPostedAndSavingNeedsARight() {
        MainBackofficeActivity a = open("1234");
        show(a, 7);
        menu(a, R.id.barcode);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8590000099999"));
        TextView message = dialog().getCustomView().findViewById(R.id.barcode_not_found___msg);
        assertTrue(waitFor(() -> a.getString(R.string.BarcodeNotFound).equals(message.getText().toString())));
        assertEquals(1, sent("GET", "/barcode/8590000099999").size());
        // NEUTRAL closes the not-found dialog so that the add action can be opened next.
        dialog().getActionButton(DialogAction.NEUTRAL).performClick();

        menu(a, R.id.add);
        ((TextView) a.findViewById(R.id.item_dialog___name)).setText("Zázvorová limonáda");
        ((TextView) a.findViewById(R.id.item_dialog___price)).setText("55");
        a.findViewById(R.id.item_detail_save).performClick();
        // The new item gets a cloud id above zero only once the POST is answered, and that id is
        // used below for the PUT path.
        assertTrue(waitFor(() -> row(Items.class, "name=?", "Zázvorová limonáda").getCloud_id() > 0));
        long id = row(Items.class, "name=?", "Zázvorová limonáda").getCloud_id();
        assertEquals("55.0", sent("POST", "/items").get(0).getAsJsonObject().getAsJsonObject("body").get("price").getAsString());

        // Switches to the employee with PIN 5678; saving is then refused with a toast, and no PUT
        // is sent.
        a.updateEmployee(row(Employees.class, "pin=?", "5678"));
        a.findViewById(R.id.item_detail_edit).performClick();
        a.findViewById(R.id.item_detail_save).performClick();
        assertEquals(a.getString(R.string.OnlyBackofficeWorkerMayThisAction), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent("PUT", "/items/" + id).size());
    }
}
