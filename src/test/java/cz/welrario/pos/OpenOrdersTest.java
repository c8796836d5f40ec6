/*
 * Drives the open-orders screen of MainBackofficeActivity, opened with 1234, through the
 * ScreensTill helpers that create orders, show a menu entry and locate views by their visible
 * text. order takes item ids with counts, and the totals pin the prices: two of 101 show 90,00, so
 * 101 costs 45; one of 102 costs 65; and 129 − 90 means 105 costs 39. Each test checks the grid or
 * table map, the local Orders and ItemsInOrder rows, and the orders the backend received, read
 * through boOrder. Merge, transfer and split run in select mode, entered through the options menu
 * first.
 */
package cz.welrario.pos;

import static org.junit.Assert.*;
import static cz.welrario.pos.testing.ScreensTill.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.synchronize.SyncOptions;

/** Open orders, their bulk actions, the split and the table map. */
@RunWith(AppTestRunner.class)
public class OpenOrdersTest {

    @Test
    public void listFiltersByTableCategoryAndOpensAnOrderInTheCashDesk() {
        MainBackofficeActivity a = open("1234");
        // A table order of 2 × 101, shown as 90,00, next to the terrace order of 65,00.
        order(a, "Stůl 1", "Stůl 1", 101, 2);
        Orders terrace = order(a, "Terasa 1", "Terasa 1", 102, 1);
        show(a, a.getMENU_ITEM_ORDERS());
        View grid = a.findViewById(R.id.checkGridView);
        assertNotNull(find(grid, "90,00"));
        assertNotNull(find(grid, "65,00"));

        // Filtering by table area; picking Terasa must hide the 90,00 order and keep the 65,00
        // one.
        click(a.findViewById(R.id.toggleTableLayout), "Table area");
        pick("Terasa");
        assertNull(find(grid, "90,00"));
        assertNotNull(find(grid, "65,00"));

        // Tapping the order's total opens it in CashdeskFragment and makes it the activity's
        // current order.
        click(grid, "65,00");
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof CashdeskFragment);
        assertEquals(terrace.getId(), a.getOrder().getId());
    }

    @Test
    public void mergeTwoOrdersOntoATableAndTransferToAnotherEmployee() {
        MainBackofficeActivity a = open("1234");
        Orders one = order(a, "Jan", null, 101, 2), two = order(a, "Eva", null, 105, 1);
        show(a, a.getMENU_ITEM_ORDERS());
        View grid = a.findViewById(R.id.checkGridView);
        // Select mode comes first, so the taps that follow mark orders instead of opening them.
        menu(a, R.id.select);
        click(grid, "Jan");
        click(grid, "Eva");
        menu(a, R.id.merge);
        // The merge asks for an area, then a table; the merged order takes the table's name.
        pick("Interiér");
        pick("Stůl 2");
        // Both source orders must reach the backend before the merged row is read.
        assertTrue(waitFor(() -> boOrder(one.getUuid()) != null && boOrder(two.getUuid()) != null));
        Orders merged = row(Orders.class, "name=?", "Stůl 2");
        assertEquals(2, merged.getStatus());
        // 2 × 45 + 1 × 39 = 129.
        assertEquals(129.0, merged.getCostTotal(), 0.001);
        // The first source order's local row is deleted once the merge is done.
        assertTrue(waitFor(() -> row(Orders.class, "id=?", one.getId()) == null));
        assertNotNull(find(grid, "129,00"));
        assertNull(find(grid, "Jan"));
        // Waits until the merged order has been sent and its row is no longer locked, so the
        // backend checks below see its final state.
        assertTrue(waitFor(() -> boOrder(merged.getUuid()) != null && !row(Orders.class, "id=?", merged.getId()).isLocked()));
        // The source order is recorded on the backend with status_id 99.
        assertEquals("99", boOrder(one.getUuid()).getAsJsonObject("order").get("status_id").getAsString());
        assertEquals(2, boOrder(merged.getUuid()).getAsJsonArray("items").size());

        menu(a, R.id.select);
        click(grid, "Stůl 2");
        menu(a, R.id.transfer);
        // The employee picked here becomes the order's employee, and the grid then shows that name
        // on the order.
        pick("Petr Svoboda");
        assertEquals("Petr", row(Orders.class, "id=?", merged.getId()).getEmployee().getFirstname());
        assertNotNull(find(grid, "Petr Svoboda"));
    }

    @Test
    public void splitMovesAUnitToANewNamedOrderAndSendsBoth() {
        MainBackofficeActivity a = open("1234");
        Orders jan = order(a, "Jan", null, 101, 2, 105, 1);
        show(a, a.getMENU_ITEM_ORDERS());
        menu(a, R.id.select);
        click(a.findViewById(R.id.checkGridView), "Jan");
        menu(a, R.id.split);
        SplitCheckActivity s = Robolectric.buildActivity(SplitCheckActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Saving before any unit has been moved is refused with a toast.
        shadowOf(s).clickMenuItem(R.id.action_save); // nothing moved yet
        assertEquals("Nelze pracovat s prázdnou objednávkou", ShadowToast.getTextOfLatestToast());
        ListView lines = s.findViewById(R.id.orderListview);
        // getView with a null convertView inflates a fresh row, so the row is rebuilt from the
        // adapter after the tap to read its new state: one unit of the first line moved.
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.inCart).performClick();
        assertEquals("1.0", ((TextView) lines.getAdapter().getView(0, null, lines).findViewById(R.id.toNewCart)).getText().toString());
        shadowOf(s).clickMenuItem(R.id.action_save);
        ((EditText) dialog().getCustomView().findViewById(R.id.name)).setText("Jan 2");
        dialog().getCustomView().findViewById(R.id.button).performClick();
        assertTrue(waitFor(s::isFinishing));
        Orders split = row(Orders.class, "name=?", "Jan 2");
        // The moved unit is one 101 at 45, and the original keeps 129 − 45 = 84.
        assertEquals(45.0, split.getCostTotal(), 0.001);
        assertEquals(84.0, row(Orders.class, "id=?", jan.getId()).getCostTotal(), 0.001);
        // No line is left with amount 0 after the move.
        assertEquals(0, new Select().from(ItemsInOrder.class).where("amount=0").count());
        assertEquals(1, boOrder(split.getUuid()).getAsJsonArray("items").size());
        // The original still has two lines: one 101 and one 105.
        assertEquals(2, boOrder(jan.getUuid()).getAsJsonArray("items").size());
    }

    @Test
    public void tableMapShowsTablesAndOpensTheOrderOfATappedTable() {
        MainBackofficeActivity a = open("1234");
        // Switching to the table map has to happen before the orders screen is shown.
        SyncOptions.setTableDisplayMode(a, SyncOptions.MODE_TABLE_MAP);
        Orders terrace = order(a, "Terasa 1", "Terasa 1", 102, 1);
        show(a, a.getMENU_ITEM_ORDERS());
        View map = a.findViewById(R.id.table_map);
        assertNotNull(find(map, "Stůl 1"));
        assertNotNull(find(map, "Stůl 2"));
        // The terrace order's 65,00 shows in the list next to the map.
        assertNotNull(find(a.findViewById(R.id.table_map_checks), "65,00"));

        click(map, "Terasa 1");
        // The tapped table opens a list dialog; its second row opens the table's order.
        dialog().getRecyclerView().getChildAt(1).performClick();
        waitFor(() -> true);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof CashdeskFragment);
        assertEquals(terrace.getId(), a.getOrder().getId());
    }

    @Test
    public void aLockedOrderIsRefusedAndLeavingTheSplitPutsTheUnitsBack() {
        MainBackofficeActivity a = open("1234");
        Orders busy = order(a, "Platí", null, 101, 1), jan = order(a, "Jan", null, 101, 2);
        // The row is marked locked before the orders screen loads it.
        busy.setLocked(true);
        busy.save();
        show(a, a.getMENU_ITEM_ORDERS());
        View grid = a.findViewById(R.id.checkGridView);
        click(grid, "Platí");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Objednávka je uzamčena"));
        // A refused order does not become the current order.
        assertNull(a.getOrder());

        menu(a, R.id.select);
        click(grid, "Jan");
        menu(a, R.id.split);
        SplitCheckActivity s = Robolectric.buildActivity(SplitCheckActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ListView lines = s.findViewById(R.id.orderListview);
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.inCart).performClick();
        // Backing out of the split must give the moved unit back: no new order remains (two orders
        // with status 2), and the source still totals 2 × 45 = 90.
        s.onBackPressed();
        assertTrue(s.isFinishing());
        assertEquals(2, new Select().from(Orders.class).where("status=2").count());
        assertEquals(90.0, row(Orders.class, "id=?", jan.getId()).getCostTotal(), 0.001);
    }
}
