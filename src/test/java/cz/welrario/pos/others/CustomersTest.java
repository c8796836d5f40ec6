/*
 * Drives the customer screens through OthersSession. That helper signs in an employee by PIN to a
 * main activity with stored rows, records the HTTP requests the app sends so they can be read back
 * through received, and polls the database with waitFor until a condition is met. close runs after
 * each test. One test searches, views, creates and picks a customer; the other shows a credit
 * payment that reloads the customer from the backoffice and is then declined.
 */
package cz.welrario.pos.others;

import static cz.welrario.pos.testing.OthersSession.prefs;
import static cz.welrario.pos.testing.OthersSession.received;
import static cz.welrario.pos.testing.OthersSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cz.welrario.pos.AppTestRunner;
import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.R;
import cz.welrario.pos.SearchCustomers;
import cz.welrario.pos.dialog.PaymentDialog;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.testing.OthersSession;

/** Customers: search, view and create, and credit reload. */
@RunWith(AppTestRunner.class)
public class CustomersTest {

    @After
    public void close() {
        OthersSession.close();
    }

    static View row(ListView list, int position) {
        // Builds a row straight from the adapter so that its contents can be read and clicked
        // without any list layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    /** The list searches without accents, a card shows the customer, a new customer is created at the backoffice and a tap picks one. */
    @Test
    public void searchViewCreateAndPick() {
        MainBackofficeActivity main = OthersSession.main("1234");
        SearchCustomers screen = Robolectric.buildActivity(SearchCustomers.class, new Intent(main, SearchCustomers.class)).setup().get();
        ListView list = screen.findViewById(R.id.customerslist);
        // The list starts with three stored customers.
        assertEquals(3, list.getAdapter().getCount());
        OthersSession.idle();
        SearchView search = (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // A lowercase query without accents matches one customer whose stored name carries
        // accents.
        search.setQuery("dvor", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Marie Dvořáková", ((TextView) row(list, 0).findViewById(R.id.firstline)).getText().toString());

        row(list, 0).findViewById(R.id.avatar).performClick();
        assertEquals("Marie Dvořáková", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        screen.findViewById(R.id.btn_add_customer).performClick();
        // Confirming the first dialog opens the form dialog that is read below.
        OthersSession.click((MaterialDialog) ShadowDialog.getLatestDialog(), DialogAction.POSITIVE);
        View form = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        ((TextView) form.findViewById(R.id.fullname)).setText("Kavárna Na Rohu");
        ((TextView) form.findViewById(R.id.email)).setText("rohu@mail.example");
        ((TextView) form.findViewById(R.id.discount)).setText("5");
        form.findViewById(R.id.add).performClick();
        // Add posts the form to the backoffice as invoice_name. The local row appears only after
        // the reply arrives, so waitFor polls for it.
        JsonObject sent = received("POST", "/customers").getAsJsonObject("body");
        assertEquals("Kavárna Na Rohu", sent.get("invoice_name").getAsString());
        Customers created = waitFor(() -> new Select().from(Customers.class).where("fullname = ?", "Kavárna Na Rohu").<Customers>executeSingle(), 10);
        // The backoffice-assigned id is positive, and the discount from the form is stored; the
        // list now shows four customers.
        assertTrue(created.getCustomerId() > 0);
        assertEquals(5, created.getDefault_discout(), 0);
        assertEquals(4, list.getAdapter().getCount());

        row(list, 0).performClick();
        // Picking a row stores the customer's local id in preferences and finishes the screen.
        assertEquals(created.getId().longValue(), prefs().getLong("pref_customer_id", 0));
        assertTrue(screen.isFinishing());
    }

    /** Paying by customer credit reloads the customer from the backoffice; the stale local credit is replaced and the payment declined. */
    @Test
    public void creditReloadDeclines() {
        MainBackofficeActivity main = OthersSession.main("1234");
        // The stored customer 202 is given credit 999 and a placeholder name, so that the reload
        // below visibly replaces both.
        new Update(Customers.class).set("credit = ?, fullname = ?", 999, "stale").where("customerId = ?", 202).execute();
        Orders order = new Select().from(Orders.class).where("cloudId = ?", 401).executeSingle();
        PaymentDialog pay = Robolectric.buildActivity(PaymentDialog.class,
                new Intent(main, PaymentDialog.class).putExtra("order_id", order.getId()).putExtra("payment_id", 0L)).setup().get();
        ListView options = pay.findViewById(R.id.listviewPaymentSelect);
        ListAdapter adapter = options.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((PaymentOptions) adapter.getItem(i)).getCloudId() == 7) row(options, i).findViewById(R.id.payment_linear).performClick();

        assertNotNull(received("GET", "/customers/202"));
        // The row is queried twice so that waitFor gets the customer itself once its reloaded
        // credit is 0.
        Customers customer = waitFor(() -> new Select().from(Customers.class).where("customerId = ?", 202).<Customers>executeSingle().getCredit() == 0
                ? new Select().from(Customers.class).where("customerId = ?", 202).<Customers>executeSingle() : null, 10);
        assertEquals("Tomáš Černý", customer.getFullName());
        // A reloaded credit of 0 cannot cover the order, so the payment shows as declined.
        assertEquals(pay.getString(R.string.DECLINED), ((TextView) pay.findViewById(R.id.tvPaymentState)).getText().toString());
    }
}
