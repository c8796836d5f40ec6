/*
 * Checks four model rules against the database the test runner prepares: employee permissions
 * derived from stored authorization rows, a shift counted as open while its end time is zero, a
 * loyalty card's stamp and reward accounting on an order, and a content provider answering for a
 * model table. Each test stores rows through the models' save and reads them back with
 * ActiveAndroid queries written like the ones the screens use. The shift test puts the
 * application-wide current shift back to null in a finally block, so tests that run after it start
 * without one.
 */
package cz.welrario.pos.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import cz.welrario.pos.AppTestRunner;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.loyalty.controller.LoyaltyProgramController;
import cz.welrario.pos.loyalty.model.LoyaltyCardItemOrder;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;

/** Employees' permissions, the shift state, loyalty stamps and the database provider. */
@RunWith(AppTestRunner.class)
public class ModelRulesTest {

    @Test
    public void permissionsComeFromTheEmployeesOwnAuthorizations() {
        // The cashier holds authorizations 11 and 16 and the manager holds 14 and 19. The
        // assertions tie cancel and shifts to the cashier's pair and pay and item minus to the
        // manager's pair. The manager flag decides only the group (1 or 0); it does not grant
        // cancel.
        Employees cashier = employee("1234", false, 11, 16);
        Employees manager = employee("5678", true, 14, 19);
        assertTrue(cashier.isCancelPermission());
        assertTrue(cashier.isShiftsPermission());
        assertFalse(cashier.isPayPermission());
        assertFalse(cashier.isItemMinusPermission());
        assertTrue(manager.isPayPermission());
        assertTrue(manager.isItemMinusPermission());
        assertFalse(manager.isCancelPermission());
        assertEquals(0, cashier.getGroup());
        assertEquals(1, manager.getGroup());

        // CashdeskFragment: the PIN that may remove a line (authorization 19)
        assertEquals(manager, mayRemoveLines("5678"));
        // The cashier has no row with authorization 19. The where clause on ea.authorization_id
        // therefore discards the left join's unmatched row, and executeSingle returns null.
        assertNull(mayRemoveLines("1234"));
    }

    @Test
    public void aShiftIsOpenUntilItsEndTimeIsSet() {
        // ShiftsFragment.openShift / closeShift and its open-shift query
        Shifts shift = new Shifts();
        shift.setAmountOnOpen(1000);
        shift.setStartTime(System.currentTimeMillis());
        // openShift filters on local = 1, so without this flag the shift would never be found,
        // even while its end time is still 0.
        shift.setLocal(true);
        shift.save();
        MyApplication.setCurrentShift(shift);
        try {
            // The start time is set but the end time is still 0, which is exactly what the
            // open-shift query asks for.
            assertEquals(shift, openShift());
            assertSame(shift, MyApplication.getCurrentShift());

            shift.setAmountOnClose(1500);
            // A nonzero end time takes the shift out of openShift. getCurrentShift then returns
            // null even though this same object was set, so the getter looks at the shift's state
            // and not only at what it was given.
            shift.setEndTime(System.currentTimeMillis());
            shift.setLocked(true);
            shift.save();
            assertNull(openShift());
            assertNull(MyApplication.getCurrentShift());
            // MainActivity unlocks every shift on start
            new Update(Shifts.class).set("locked = ?", 0).execute();
            // The row is reloaded because the bulk update writes only to the database; the
            // in-memory object still has locked set to true.
            assertFalse(Model.load(Shifts.class, shift.getId()).isLocked());
        } finally {
            MyApplication.setCurrentShift(null);
        }
    }

    @Test
    public void aLoyaltyCardTurnsStampsIntoRewardsAndRewardLinesAreFree() {
        // A one-element array lets the anonymous listener hand the parsed card back to the test.
        LoyaltyProgramCard[] card = new LoyaltyProgramCard[1];
        LoyaltyProgramController controller = new LoyaltyProgramController(RuntimeEnvironment.getApplication());
        controller.setOnEventListner(new LoyaltyProgramController.LoyaltyProgramControllerInterface() {
            @Override
            public void LoyaltyProgramControllerCardUpdate(LoyaltyProgramCard c) {
                card[0] = c;
            }

            @Override
            public void LoyaltyProgramControllerCardFailed(String error) {
            }
        });
        // The reply gives 7 stamps and 1 reward on a program that needs 5 stamps per reward, where
        // item 10 earns 2 stamps. The listener fires before onFinishOk returns, because card[0] is
        // used directly afterwards.
        controller.onFinishOk(RuntimeEnvironment.getApplication(), JsonParser.parseString("{'uniq':'lc123','stamps':7,"
                + "'rewards':1,'program':{'id':3,'number_of_stamps':5,'items':[{'item_id':10,'stamps':2}]}}").getAsJsonObject());

        Taxes vat = Rows.tax(1, 21);
        Items coffee = Rows.item(10, "Coffee", 50, vat, true);
        Orders order = Rows.order(2);
        Rows.line(order, coffee, 2, 50);
        Rows.line(order, Rows.item(11, "Cake", 80, vat, true), 1, 80);
        // Trace for checkStamps: the 2-unit coffee line earns 2 × 2 = 4 stamps. The cake is not in
        // the program, and the discounted coffee line is bound to the reward, so it earns none. 7
        // + 4 = 11 stamps give 2 new rewards with 1 stamp left over. Rewards are then 1 + 2 − 1
        // used = 2.
        ItemsInOrder discounted = Rows.line(order, coffee, 1, 50);
        discounted.setDiscount(10);
        discounted.save();
        LoyaltyCardItemOrder reward = new LoyaltyCardItemOrder();
        reward.setLoyaltyProgramCard(card[0]);
        reward.setItemsInOrder(discounted);
        reward.setStamps(1);
        reward.save();

        card[0].checkStamps(order);
        assertEquals(4, card[0].getAddedStamps());
        assertEquals(1, card[0].getUsedRewards());
        assertEquals(1, card[0].getTempStamps());
        assertEquals(2, card[0].getTempRewards());
        // Using the reward turns its line into a 100 % discount at price 0, so the order total is
        // 100 + 80 + 0 = 180.
        assertEquals(100, discounted.getDiscount(), 1e-9);
        assertEquals(0, discounted.getPrice(), 1e-9);
        assertEquals(180, order.getCostTotal(), 1e-9);

        // removing the reward line gives its reward back
        discounted.delete();
        card[0].checkStamps(order);
        assertEquals(0, card[0].getUsedRewards());
        assertEquals(3, card[0].getTempRewards());
    }

    @Test
    public void theProviderAnswersAQueryForAModelTable() {
        Orders order = Rows.order(2);
        order.setName("Terrace");
        order.save();
        // The column indexes read below follow the projection order (Id, then name), not the
        // table's own column order.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://cz.welrario.pos/Orders"), new String[]{"Id", "name", "status"}, "status = ?",
                new String[]{"2"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(order.getId().longValue(), cursor.getLong(0));
            assertEquals("Terrace", cursor.getString(1));
        }
    }

    private static Employees mayRemoveLines(String pin) {
        // The left join is filtered on the joined authorization column, so only employees that
        // hold authorization 19 and have this PIN are returned.
        return new Select().from(Employees.class).as("e")
                .leftJoin(EmployeeAuthorization.class).as("ea").on("e.id=ea.employee")
                .where("ea.authorization_id=?", 19).where("e.pin=?", pin).executeSingle();
    }

    private static Shifts openShift() {
        // A shift counts as open when it is local and its endTime is still 0; executeSingle picks
        // one row if more than one matches.
        return new Select().from(Shifts.class).where("local = 1 AND endTime=?", 0).executeSingle();
    }

    /**
     * The PIN doubles as the cloud id, so each employee made here gets a distinct one. The
     * employee is saved before its authorizations so that each link row refers to a stored id.
     */
    private static Employees employee(String pin, boolean manager, int... authorizations) {
        Employees e = new Employees();
        e.setPin(pin);
        e.setManager(manager);
        e.setCloudId(Long.parseLong(pin));
        e.save();
        for (int id : authorizations) {
            EmployeeAuthorization a = new EmployeeAuthorization();
            a.employee = e;
            a.authorization_id = id;
            a.save();
        }
        return e;
    }
}
