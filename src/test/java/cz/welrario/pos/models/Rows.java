/*
 * Factory helpers, each of which builds one model, fills the fields the tests depend on, saves it
 * and returns it. A test can then chain them, for example passing a tax to item and an item to
 * line, and every row already has an id when it is linked.
 */
package cz.welrario.pos.models;

import org.robolectric.RuntimeEnvironment;

import cz.welrario.pos.Base;

/** Rows the tests start from, stored through the models as the app stores them. */
final class Rows {
    private Rows() {
    }

    static Base base() {
        // A Base tied to the test application under the name "test", which order totals and JSON
        // import are given.
        return new Base(RuntimeEnvironment.getApplication(), "test");
    }

    static Taxes tax(long cloudId, double rate) {
        Taxes t = new Taxes();
        t.cloudId = cloudId;
        // The display name is built from the rate, for example 21.0 %.
        t.name = rate + " %";
        t.tax = rate;
        t.used = true;
        t.save();
        return t;
    }

    static ExchangeRates currency(int code, double rate) {
        ExchangeRates c = new ExchangeRates();
        c.currency_code = code;
        // Only code 203 gets the crown symbol; every other code gets the euro sign.
        c.currency_symbol = code == 203 ? "Kč" : "€";
        c.rate = rate;
        c.active = true;
        c.save();
        return c;
    }

    static Items item(long cloudId, String name, double price, Taxes tax, boolean discountable) {
        Items i = new Items();
        i.setCloud_id(cloudId);
        i.setName(name);
        i.setPrice(price);
        i.setTax(tax);
        i.setDiscountable(discountable);
        i.save();
        return i;
    }

    static Orders order(int status) {
        Orders o = new Orders();
        o.setStatus(status);
        // The creation time is now, so each order helper yields an order created during the test.
        o.setDate_of_created(System.currentTimeMillis());
        o.save();
        return o;
    }

    static ItemsInOrder line(Orders order, Items item, double amount, double price) {
        ItemsInOrder l = new ItemsInOrder();
        l.setOrders(order);
        l.setItem(item);
        // Without an item, the line is a free line with no tax; otherwise its name and tax are
        // copied from the item.
        l.setName(item == null ? "Free line" : item.getName());
        l.setTax(item == null ? null : item.getTax());
        l.setAmount(amount);
        l.setPrice(price);
        l.save();
        return l;
    }

    static PaymentsInOrders payment(Orders order, double amount, boolean reversal) {
        PaymentsInOrders p = new PaymentsInOrders();
        p.setOrder(order);
        p.setAmount(amount);
        p.setReversal(reversal);
        p.save();
        return p;
    }
}
