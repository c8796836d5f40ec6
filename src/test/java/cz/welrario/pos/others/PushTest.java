/*
 * Drives push messages into the running app the way Android would deliver them, then checks what
 * they change: shared preferences, the ActiveAndroid tables, started activities, notifications and
 * requests recorded for the backoffice. Each test first opens the main screen with
 * OthersSession.main("1234"). It then feeds messages through fcm() or calls PushyReceiver
 * directly. Handlers finish asynchronously, so assertions read OthersSession.received or poll with
 * waitFor. OthersSession.close() runs after every test.
 */
package cz.welrario.pos.others;

import static cz.welrario.pos.testing.OthersSession.prefs;
import static cz.welrario.pos.testing.OthersSession.received;
import static cz.welrario.pos.testing.OthersSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import cz.welrario.pos.AppTestRunner;
import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.SyncActivity;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.fcm.MyFirebaseMessagingService;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.pushy.PushyReceiver;
import cz.welrario.pos.testing.BackofficeStandIn;
import cz.welrario.pos.testing.OthersSession;

/** Pushes as Android delivers them (FCM service, Pushy receiver) reach the main screen. */
@RunWith(AppTestRunner.class)
public class PushTest {

    @After
    public void close() {
        OthersSession.close();
    }

    /**
     * kv holds alternating keys and values, so it needs an even length; an odd count throws
     * ArrayIndexOutOfBoundsException when reading the value after the last key. A fresh service
     * instance is created for each message, and OthersSession.idle() is called before returning so
     * the caller's checks come after it.
     */
    static void fcm(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(b));
        OthersSession.idle();
    }

    /** A partial update waits in pref_need_sync; a forced one starts a partial sync the backoffice sees. */
    @Test
    public void partialUpdatePushes() {
        MainBackofficeActivity main = OthersSession.main("1234");
        fcm("object", "partialupdate");
        // A plain partial update only records that a sync is needed (value 1) and starts no
        // activity.
        assertEquals(1, prefs().getInt("pref_need_sync", 0));
        assertNull(shadowOf(main).getNextStartedActivity());
        prefs().edit().putInt("pref_need_sync", 2).apply(); // a full sync already waits
        // The stored 2 is kept, not lowered back to 1 by another partial push.
        fcm("object", "partialupdate");
        assertEquals(2, prefs().getInt("pref_need_sync", 0));

        // With action=force the main screen starts SyncActivity at once and finishes itself.
        fcm("object", "partialupdate", "action", "force");
        Intent sync = shadowOf(main).getNextStartedActivity();
        assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // SyncActivity is set up from the exact intent main started. Once it starts its next
        // activity the sync is done, the settings request must say partial, and the flag is back
        // at 0.
        SyncActivity syncing = Robolectric.buildActivity(SyncActivity.class, sync).setup().get();
        waitFor(() -> shadowOf(syncing).getNextStartedActivity(), 30);
        assertTrue(received("POST", "/sync-pos/settings").getAsJsonObject("body").get("partial").getAsBoolean());
        assertEquals(0, prefs().getInt("pref_need_sync", -1));
    }

    /** Item, element, customer and order pushes pull from the backoffice into the database; a notification is shown. */
    @Test
    public void pushesPullAndNotify() {
        MainBackofficeActivity main = OthersSession.main("1234");
        // Rows are made stale and order 401 is removed, so the later checks pass only if each push
        // pulled fresh data.
        new Update(Items.class).set("name = ?", "stale").where("cloud_id = ?", 101).execute();
        new Update(Customers.class).set("credit = ?", 0).where("customerId = ?", 201).execute();
        new Update(Element.class).set("name = ?", "stale").where("cloud_id = ?", 301).execute();
        new Delete().from(Orders.class).where("cloudId = ?", 401).execute();

        // The Pushy path gets the same object and id extras the FCM messages carry, with main as
        // its context.
        Intent pushy = new Intent("pushy.me").putExtra("object", "ITEMUPDATE").putExtra("id", "101");
        new PushyReceiver().onReceive(main, pushy);
        fcm("object", "CUSTOMERUPDATE", "id", "201");
        fcm("object", "ELEMENTUPDATE", "id", "301");
        fcm("object", "ORDERUPDATE", "id", "401");
        // The gcm.n.* keys make RemoteMessage carry a notification payload, expected as
        // notification 0 with its title in android.title.
        fcm("gcm.n.e", "1", "gcm.n.title", "Nová objednávka", "gcm.n.body", "E-shop #402");

        assertNotNull(received("GET", "/item/101"));
        assertNotNull(received("GET", "/customers/201"));
        assertNotNull(received("GET", "/element/301"));
        assertNotNull(received("GET", "/orders/401"));
        waitFor(() -> new Select().from(Orders.class).where("cloudId = ?", 401).executeSingle(), 10);
        waitFor(() -> "Espresso".equals(new Select().from(Items.class).where("cloud_id = ?", 101).<Items>executeSingle().getName()), 10);
        waitFor(() -> new Select().from(Customers.class).where("customerId = ?", 201).<Customers>executeSingle().getCredit() == 500, 10);
        waitFor(() -> "Kávová zrna".equals(new Select().from(Element.class).where("cloud_id = ?", 301).<Element>executeSingle().getName()), 10);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Nová objednávka", shadowOf(nm).getNotification(0).extras.getString("android.title"));
    }

    /** The main screen registers Pushy (off in the settings) and Firebase's new token goes to the backoffice. */
    @Test
    public void pushTokensReachTheBackoffice() {
        OthersSession.main("1234");
        // Pushy registers with an empty string here, while the token given to onNewToken must show
        // up as google_token in the backoffice state.
        assertEquals("", received("POST", "/register/pushy").getAsJsonObject("body").getAsJsonObject("register").get("pushy").getAsString());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-7d1e");
        assertNotNull(received("POST", "/register/googletoken"));
        assertTrue(BackofficeStandIn.state().toString().contains("\"google_token\":\"fcm-7d1e\""));
    }
}
