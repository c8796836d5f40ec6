/*
 * Stores orders with their lines, payments and links, then runs copies of the screens' queries
 * (open checks, orders awaiting upload, a day's transactions) to see which orders each one
 * selects. It also covers how lines are deleted, merged and replaced, how an order is stored from
 * a backoffice JSON reply, and how the cleanup removal keeps orders that are still needed. The
 * helpers paid, synced and employee build the rows, and ofDay compares dates against the now field
 * captured once for each test instance.
 */
package cz.welrario.pos.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cz.welrario.pos.AppTestRunner;
import cz.welrario.pos.Base;

/** An order with lines and payments stored, found by the screens' queries, changed and deleted. */
@RunWith(AppTestRunner.class)
public class OrderStorageTest {
    /**
     * One day in milliseconds, used to date orders one or two days before now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final long now = System.currentTimeMillis();

    @Test
    public void anOpenCheckIsListedOnItsTableLosesARemovedLineAndTakesMergedOnes() {
        TableCategories terrace = new TableCategories();
        terrace.activated = true;
        terrace.save();
        Tables table = new Tables();
        table.setName("T3");
        table.setCategory(terrace);
        table.save();
        // Checks are orders with status 2 or 6. The status 1 order created below is left out,
        // because checks() filters on 6, 2, 7 and 8.
        Orders check = Rows.order(2);
        check.setTable(table);
        check.save();
        Orders walkIn = Rows.order(6);
        Rows.order(1);
        Taxes vat = Rows.tax(1, 21);
        Rows.line(check, Rows.item(10, "Coffee", 50, vat, true), 2, 50);
        ItemsInOrder cake = Rows.line(check, Rows.item(11, "Cake", 80, vat, true), 1, 80);
        Rows.line(walkIn, cake.getItem(), 1, 80);

        // The results are compared as a set because checks() has no orderBy.
        assertEquals(set(check, walkIn), new HashSet<>(checks().execute()));
        // The extra conditions keep only orders on a named table in the terrace category, and that
        // excludes the walk-in order, which has no table.
        assertEquals(Arrays.asList(check), checks().where("t.name IS NOT NULL").where("t.category =?", terrace.getId()).execute());
        check.setBase(Rows.base());
        assertEquals(2, check.getItems().size());
        assertTrue(check.getItems().contains(cake));
        // 2 × 50 for the coffee plus 1 × 80 for the cake.
        assertEquals(180, check.getCostTotal(), 1e-9);

        // CashdeskFragment removes a line with delete()
        cake.delete();
        assertEquals(100, check.getCostTotal(), 1e-9);
        // The list text is the name and amount joined by ×, with the amount printed as a double.
        assertEquals("Coffee × 2.0", check.getListItems());

        // ChecksFragment.mergeOrder moves the lines and retires the source check
        new Update(ItemsInOrder.class).set("orders = " + check.getId()).where("orders = ?", walkIn.getId()).execute();
        // STATUS_REMOVE is outside 6, 2, 7 and 8, so afterwards checks() lists only the target
        // check.
        walkIn.setStatus(Base.STATUS_REMOVE);
        walkIn.save();
        assertEquals(180, check.getCostTotal(), 1e-9);
        assertFalse(walkIn.hasItemInOrder());
        assertEquals(Arrays.asList(check), checks().execute());
    }

    @Test
    public void aPaidOrderWaitsForUploadAndStaysInItsDayWhenCancelled() {
        Employees waiter = employee(5);
        Orders paid = paid(1, waiter, now);
        paid.setNeed_send_to_bo(true);
        paid.save();
        Rows.payment(paid, 100, false);
        // This draft asks for upload but has status 0, which the pending query's status != 0
        // excludes.
        Orders draft = Rows.order(0);
        draft.setNeed_send_to_bo(true);
        draft.save();
        // A return (status 3) is pending through the EET branch, not through the backoffice flag.
        Orders refund = paid(3, null, now);
        refund.setNeed_send_to_eet(true);
        refund.save();
        // This order has neither flag set, so it shows in the day's list but not in pending.
        Orders sent = paid(1, employee(6), now);
        // This order was paid a day earlier, so ofDay's local-date comparison leaves it out.
        paid(1, waiter, now - DAY);

        // pending() has no orderBy, so this list comparison relies on the rows coming back in
        // insertion order.
        assertEquals(Arrays.asList(paid, refund), pending());
        assertEquals(set(paid, refund, sent), new HashSet<>(ofDay(null)));
        assertEquals(Arrays.asList(paid), ofDay(waiter));

        paid.setNeed_send_to_bo(false);
        paid.save();
        refund.setFik("fik-1");
        refund.save();
        assertTrue(pending().isEmpty());

        // TransactionDetailFragment.finishedCancelOrder
        paid.setStatus(4);
        paid.setCancel_reason("Wrong table");
        paid.save();
        Orders stored = Model.load(Orders.class, paid.getId());
        assertEquals(4, stored.getStatus());
        assertEquals("Wrong table", stored.getCancel_reason());
        assertEquals(waiter, stored.getEmployee());
        assertEquals(100, stored.getTotalPayed(), 1e-9);
        assertEquals(Arrays.asList(paid), ofDay(waiter));
    }

    @Test
    public void deletingAnOrderTakesItsLinesAndPaymentsAndTheCleanupKeepsReferencedOrders() {
        Orders draft = Rows.order(0);
        Rows.line(draft, null, 1, 10);
        Rows.payment(draft, 10, false);
        // Deleting the order also removes its line and its payment, as the two counts below show.
        draft.delete();
        assertEquals(0, new Select().from(ItemsInOrder.class).count());
        assertEquals(0, new Select().from(PaymentsInOrders.class).count());

        // Synced orders have a cloud id. Those paid two days ago are older than the cutoff of now
        // − DAY. The old order is removed along with its line. The returned order survives because
        // the refund points to it, and the unsent one survives because it still needs upload.
        Orders old = synced(1, now - 2 * DAY);
        Rows.line(old, null, 1, 10);
        Orders returned = synced(1, now - 2 * DAY);
        Orders refund = synced(3, now);
        refund.setDependentOrder(returned);
        refund.save();
        Orders unsent = synced(1, now - 2 * DAY);
        unsent.setNeed_send_to_bo(true);
        unsent.save();
        Orders.whereRemovable(new Delete().from(Orders.class), now - DAY).execute();
        assertEquals(set(returned, refund, unsent), new HashSet<>(new Select().from(Orders.class).execute()));
        assertEquals(0, new Select().from(ItemsInOrder.class).count());
    }

    @Test
    public void anOrderFromTheBackofficeIsStoredWithItsLinesPaymentsCustomerAndShift() {
        // These rows match the cloud ids the JSON refers to: tax 1, item 10, employee 5, payment
        // option 1, currency 1 and modifier 77.
        Base base = Rows.base();
        Taxes vat = Rows.tax(1, 21);
        Rows.item(10, "Coffee", 50, vat, true);
        Employees waiter = employee(5);
        PaymentOptions cash = new PaymentOptions();
        cash.setCloudId(1);
        cash.save();
        ExchangeRates czk = Rows.currency(203, 1);
        czk.cloudId = 1;
        czk.save();
        ModifierGroup group = new ModifierGroup();
        group.type = "option";
        group.save();
        Modifier milk = new Modifier();
        milk.cloud_id = 77;
        milk.modifier_group = group;
        milk.extra_price = 5.0;
        milk.save();
        String customer = "{'id':41,'invoice_name':'%s','note':null,'image_src':'a.png','customer_discount':null,'credit':150.5,"
                + "'contact':'','delivery_address':'','billing_address':'','barcode':null,'invoice_email':'jana@example.com'}";
        // Both saves use customer id 41, so the second updates the first. One row remains and it
        // has the later name.
        base.saveCustomerByJson(JsonParser.parseString(String.format(customer, "Jana")));
        Customers jana = base.saveCustomerByJson(JsonParser.parseString(String.format(customer, "Jana Nová")));

        Orders order = Base.saveOrderByJson(orderJson(LINE + ",{'id':2,'item_id':10,'amount':1,'price_before_discount':0,"
                + "'dependent_item_id':1,'discount':0,'discount_in_amount':0,'name':'Cup','note':'','discount_reason':'','tax_id':1}"),
                RuntimeEnvironment.getApplication(), false, false);
        Orders stored = new Select().from(Orders.class).where("cloudId = ?", 900).executeSingle();
        assertEquals(order, stored);
        assertEquals(1, stored.getStatus());
        // The JSON times are in seconds and are stored multiplied by 1000 as milliseconds.
        assertEquals(1714550400000L, stored.getDate_of_paid());
        assertEquals(waiter, stored.getEmployee());
        assertEquals("Jana Nová", stored.getCustomer().getFullName());
        assertEquals(1, new Select().from(Customers.class).count());
        assertEquals(cash, stored.getPayment_option());
        assertFalse(stored.getNeed_send_to_bo());
        // The shift comes from the nested shift object. Its end_time of 0 keeps it open, and it is
        // opened by employee 5.
        assertEquals(0, stored.getShift().getEndTime());
        assertEquals(1714540000000L, stored.getShift().getStartTime());
        assertEquals(waiter, stored.getShift().getEmployee_open());

        stored.setBase(base);
        List<ItemsInOrder> lines = new Select().from(ItemsInOrder.class).where("orders=?", stored.getId()).orderBy("cloud_id").execute();
        assertEquals(2, lines.size());
        // The line's 55 before discount includes milk's extra 5, so without the modifier the price
        // is 50. A 10 % discount gives 55 × 0.9 = 49.5, and 2 lines × 49.5 = 99, which equals the
        // stored payment.
        assertEquals(50, lines.get(0).getPriceWithoutModifier(false), 1e-9);
        assertEquals(49.5, lines.get(0).getPrice(), 1e-9);
        assertEquals(vat, lines.get(0).getTax());
        assertEquals(lines.get(0), lines.get(1).getDependent_item());
        assertEquals(99, stored.getCostTotal(), 1e-9);
        assertTrue(stored.isPayed());

        // a later sync replaces the lines; local changes not yet uploaded win over it
        Base.saveOrderByJson(orderJson(LINE), RuntimeEnvironment.getApplication(), false, false);
        assertEquals(1, new Select().from(ItemsInOrder.class).count());
        stored.setNeed_send_to_bo(true);
        // While need_send_to_bo is set, a later sync leaves the local status 4 in place. The order
        // is matched by cloud id 900, so it is not stored twice.
        stored.setStatus(4);
        stored.save();
        Base.saveOrderByJson(orderJson(LINE), RuntimeEnvironment.getApplication(), false, false);
        assertEquals(4, Model.load(Orders.class, stored.getId()).getStatus());
        assertEquals(1, new Select().from(Orders.class).count());
    }

    private static final String LINE = "{'id':1,'item_id':10,'amount':2,'price_before_discount':55,'tax_id':1,'discount':10,"
            + "'discount_in_amount':0,'name':'Coffee','note':'','dependent_item_id':null,'discount_reason':'',"
            + "'modifiers':[{'id':500,'modifier_id':77}]}";

    private static com.google.gson.JsonElement orderJson(String lines) {
        // Order 900 has status 1 and is paid, with one payment of 99 and times given in seconds.
        // Only the lines vary between the calls.
        return JsonParser.parseString("{'id':900,'status_id':1,'source':'pos','note':'Terrace','discount':0,'discount_reason':'',"
                + "'date_of_created':1714550000,'date_of_last_changed':1714550400,'date_of_paid':1714550400,'date_of_pickup':0,"
                + "'payment_id':1,'transport_id':null,'customer_id':41,'employee_id':5,'table_id':null,'invoice_id':'2024-17',"
                + "'uuid':'u-900','eet':false,'shift':{'id':7,'start':1000,'register_id':null,'end':null,'start_employee_id':5,"
                + "'end_employee_id':null,'start_time':1714540000,'end_time':0},'items_in_order':[" + lines + "],"
                + "'payments':[{'id':70,'date':'2024-05-01 09:00:00','payment_id':1,'amount':99,'amount_received':100,"
                + "'amount_tip':0,'currency_id':1,'reversal':0}],'coupons':[]}");
    }

    /** ChecksFragment: the open checks with their table, category and customer. */
    private static From<Orders> checks() {
        // Joins table, table category and customer so that callers can filter on their columns;
        // the status list selects open checks only.
        return new Select().from(Orders.class).as("o")
                .leftJoin(Tables.class).as("t").on("o.tables=t.id")
                .leftJoin(TableCategories.class).as("tc").on("t.category=tc.id")
                .leftJoin(Customers.class).as("c").on("o.customer=c.id")
                .where("o.status IN (6,2, 7, 8)");
    }

    /** MainActivity: the orders still to be sent to EET or the backoffice. */
    private static List<Orders> pending() {
        // Pending means either a paid order or a return still waiting for EET, or any order
        // flagged for backoffice upload. Status 0 drafts are always left out.
        return new Select().from(Orders.class)
                .where("((need_send_to_eet AND fik='' AND (status=1 OR status=3)) OR need_send_to_bo) AND status !=0")
                .execute();
    }

    /** TransactionFragment.loadData: the day's paid, returned and cancelled orders, of one employee or all. */
    private List<Orders> ofDay(Employees employee) {
        // The employee filter is added only when an employee is given; a null employee lists
        // everyone's orders.
        From<Orders> po = new Select().from(Orders.class).where("status IN (1,3,4)");
        if (employee != null) {
            po.where("employee =?", employee.getId());
        }
        // Milliseconds are divided by 1000 for unixepoch, and both sides are turned into local
        // calendar dates, so this selects "today" in local time.
        return po.where("date(date(" + "date_of_paid/1000, 'unixepoch', 'localtime'" + "))=date(" + now / 1000
                + ", 'unixepoch', 'localtime')").orderBy("date_of_last_changed DESC").execute();
    }

    private static Orders paid(int status, Employees employee, long paidAt) {
        Orders o = Rows.order(status);
        o.setEmployee(employee);
        o.setDate_of_paid(paidAt);
        o.save();
        return o;
    }

    private static Orders synced(int status, long paidAt) {
        // The cloud id is the local id plus 1000, which makes it nonzero and unique among these
        // rows. That marks the order as synced for the cleanup.
        Orders o = paid(status, null, paidAt);
        o.setCloudId(o.getId() + 1000);
        o.save();
        return o;
    }

    private static Employees employee(long cloudId) {
        Employees e = new Employees();
        e.setCloudId(cloudId);
        e.save();
        return e;
    }

    @SafeVarargs
    private static <T> HashSet<T> set(T... rows) {
        return new HashSet<>(Arrays.asList(rows));
    }
}
