/*
 * Covers data moving between register and backoffice: downloading the items catalogue on request,
 * uploading a paid order, and working without internet until a ping brings the backoffice back.
 * Tests sign in with OthersSession.main, then change local ActiveAndroid rows or the network state
 * to set up each case. They check requests recorded by OthersSession.received and the rows, views,
 * toasts, dialogs and notifications that follow, polling asynchronous results with waitFor.
 */
package cz.welrario.pos.others;

import static cz.welrario.pos.testing.OthersSession.drawer;
import static cz.welrario.pos.testing.OthersSession.received;
import static cz.welrario.pos.testing.OthersSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cz.welrario.pos.AppTestRunner;
import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;
import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.testing.OthersSession;

/** Items on demand, background upload, reachability and offline mode. */
@RunWith(AppTestRunner.class)
public class UploadTest {

    @After
    public void close() {
        OthersSession.close();
    }

    /**
     * Returns the Items row with the given cloud id through ActiveAndroid's executeSingle.
     */
    static Items item(long cloudId) {
        return new Select().from(Items.class).where("cloud_id = ?", cloudId).executeSingle();
    }

    /** Pulling the items list down and confirming downloads the catalogue again. */
    @Test
    public void pullToRefreshDownloadsItems() throws Exception {
        MainBackofficeActivity main = OthersSession.main("1234");
        // A stale name and an empty ItemDependent table make the download's effect visible in both
        // tables.
        new Update(Items.class).set("name = ?", "stale").where("cloud_id = ?", 101).execute();
        new Delete().from(ItemDependent.class).execute();
        drawer(main, OthersSession.ITEMS);

        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection and calling onRefresh replaces the pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.ConfirmDownloadAction), confirm.getContentView().getText().toString());
        // Confirming the ConfirmDownloadAction dialog starts the download, and the
        // DownloadComplete toast marks its end.
        OthersSession.click(confirm, DialogAction.POSITIVE);

        waitFor(() -> main.getString(R.string.DownloadComplete).equals(ShadowToast.getTextOfLatestToast()), 10);
        assertNotNull(received("GET", "/topos/items"));
        assertEquals("Espresso", item(101).getName());
        // The download rebuilds the dependent-item link, here pointing at item 110, and stops the
        // refresh indicator.
        ItemDependent deposit = new Select().from(ItemDependent.class).executeSingle();
        assertEquals(110, deposit.getItem().getCloud_id());
        assertTrue(!swipe.isRefreshing());
    }

    /** A paid order is numbered and uploaded with its lines and payment; the backoffice id is kept. */
    @Test
    public void paidOrderIsUploaded() {
        MainBackofficeActivity main = OthersSession.main("1234");
        OthersSession.openShift(main, "500");
        OthersSession.payEshopOrder(main);

        // The order is sent with invoice number 241042 and status 1. It also carries the
        // customer's email, phone and city, two lines and a first payment of 173.
        JsonObject body = received("POST", "/v2/orders").getAsJsonObject("body");
        assertEquals("241042", body.getAsJsonObject("order").get("invoice_id").getAsString());
        assertEquals(1, body.getAsJsonObject("order").get("status_id").getAsInt());
        assertEquals("tomas.cerny@mail.example", body.getAsJsonObject("order").get("email").getAsString());
        assertEquals("+420 603 555 666", body.getAsJsonObject("order").get("phone").getAsString());
        assertEquals("Praha", body.getAsJsonObject("order").get("city").getAsString());
        assertEquals(2, body.getAsJsonArray("items").size());
        assertEquals(173, body.getAsJsonArray("payments").get(0).getAsJsonObject().get("amount").getAsDouble(), 0);
        // Polls until the order is no longer flagged for upload, returning null until then; the
        // stored invoice id and zero waiting orders confirm the saved result.
        Orders order = waitFor(() -> {
            Orders o = new Select().from(Orders.class).where("cloudId = ?", 401).executeSingle();
            return o.getNeed_send_to_bo() ? null : o;
        }, 10);
        assertEquals("241042", order.getInvoiceId());
        assertEquals(0, main.getOrdersWithWait());
    }

    /** Without internet the register warns, keeps the order and reports from local data; with internet back a ping brings it online. */
    @Test
    public void offlineAndBackOnline() {
        MainBackofficeActivity main = OthersSession.main("1234");
        OthersSession.openShift(main, "500");
        MyApplication app = (MyApplication) main.getApplication();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The current network info is kept for restoring later. Removing it and marking the
        // backoffice offline raises notification 100.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.setBackoffice_online(false);
        assertEquals(main.getString(R.string.TheInternetIsNotAvailable), shadowOf(nm).getNotification(100).extras.getString("android.title"));

        OthersSession.payEshopOrder(main);
        drawer(main, OthersSession.REPORT);
        // With no connection, the report warns it cannot download and falls back to local data: 1
        // transaction, and net sales as the unformatted 173.0.
        assertEquals(main.getString(R.string.ReportCannotDownloadFromBo),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.transactions)).getText().toString());
        assertEquals("173.0", ((TextView) main.findViewById(R.id.net_sales)).getText().toString());
        // The order is not sent and is counted as waiting.
        assertNull(received("POST", "/v2/orders"));
        assertEquals(1, main.getOrdersWithWait());

        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Restoring the network and opening the report again sends a ping. Once
        // isBackoffice_online returns true, notification 100 is gone.
        drawer(main, OthersSession.REPORT);
        assertNotNull(received("GET", "/ping"));
        waitFor(() -> app.isBackoffice_online(main, ""), 10);
        assertNull(shadowOf(nm).getNotification(100));
    }
}
