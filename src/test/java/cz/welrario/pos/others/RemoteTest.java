/*
 * Checks remote device management: workers that report device status and hardware, commands queued
 * in or pushed from the backoffice, and audit events uploaded after login. Workers are run
 * directly by runWorker. The backoffice's recorded state is read through BackofficeStandIn.state()
 * and command() to find the acknowledgement each command got. Results arrive asynchronously, so
 * the tests poll with waitFor before inspecting preferences, started activities and
 * OthersSession.received requests.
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

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

import cz.welrario.pos.AppTestRunner;
import cz.welrario.pos.LoginActivity;
import cz.welrario.pos.LogoutActivity;
import cz.welrario.pos.MainActivity;
import cz.welrario.pos.MainBackofficeActivity;
import cz.welrario.pos.SyncActivity;
import cz.welrario.pos.models.PosEvent;
import cz.welrario.pos.testing.BackofficeStandIn;
import cz.welrario.pos.testing.OthersSession;
import cz.welrario.pos.workers.DeviceStatusWorker;
import cz.welrario.pos.workers.HardwareMonitorWorker;

/** Remote device management and monitoring, and audit events. */
@RunWith(AppTestRunner.class)
public class RemoteTest {

    @After
    public void close() {
        OthersSession.close();
    }

    /** Runs a worker as WorkManager would, on the app's context (WorkManager's scheduler does not run here: Robolectric's process has no name). */
    static void runWorker(Class<? extends Worker> type) {
        // The parameters are a random work id, empty input data, no tags and run attempt 0.
        // Runnable::run is the executor, so work handed to it runs on the calling thread. The
        // remaining arguments are null.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        try {
            // The worker class needs a public (Context, WorkerParameters) constructor; a
            // reflection failure is rethrown unchecked, and any result other than success fails
            // the test.
            Worker worker = type.getConstructor(Context.class, WorkerParameters.class).newInstance(RuntimeEnvironment.getApplication(), params);
            assertEquals(ListenableWorker.Result.success(), worker.doWork());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        OthersSession.idle();
    }

    /**
     * Scans the rdm_commands array of the first channel in the backoffice state and returns the
     * first command whose command_type equals type, or null when none matches.
     */
    static JsonObject command(String type) {
        for (JsonElement c : BackofficeStandIn.state().getAsJsonArray("channels").get(0).getAsJsonObject().getAsJsonArray("rdm_commands"))
            if (type.equals(c.getAsJsonObject().get("command_type").getAsString())) return c.getAsJsonObject();
        return null;
    }

    /** The status worker reports, runs the queued commands (a sync through the main screen) and both are acknowledged; the hardware worker reports the printers. */
    @Test
    public void workersReportAndRunQueuedCommands() {
        MainBackofficeActivity main = OthersSession.main("1234");
        OthersSession.queueCommand("{\"command_type\":\"report_status\"}");
        OthersSession.queueCommand("{\"command_type\":\"reboot\"}");
        runWorker(DeviceStatusWorker.class);

        JsonObject report = received("POST", "/rdm/status");
        assertEquals(0, report.getAsJsonObject("body").get("pending_orders").getAsInt());
        // The register id from the status report is the key under which each command's acks are
        // stored.
        String device = report.get("register").getAsString();
        JsonObject status = waitFor(() -> command("report_status").getAsJsonObject("acks").getAsJsonObject(device), 10);
        assertTrue(status.get("success").getAsBoolean());
        JsonObject unknown = waitFor(() -> command("reboot").getAsJsonObject("acks").getAsJsonObject(device), 10);
        // A command the app does not handle is still acknowledged, with a message naming its type.
        assertEquals("Unknown command reboot", unknown.get("message").getAsString());
        // The sync command id stays in rdm_pending_sync_command while the sync runs through the
        // main screen. Only after SyncActivity finishes is cmd-1 acknowledged and the preference
        // removed.
        assertEquals("cmd-1", prefs().getString("rdm_pending_sync_command", null));
        Intent sync = waitFor(() -> shadowOf(main).getNextStartedActivity(), 10);
        SyncActivity syncing = Robolectric.buildActivity(SyncActivity.class, sync).setup().get();
        waitFor(() -> shadowOf(syncing).getNextStartedActivity(), 30);
        assertNotNull(received("POST", "/rdm/commands/cmd-1/ack"));
        assertNull(prefs().getString("rdm_pending_sync_command", null));

        runWorker(HardwareMonitorWorker.class);
        JsonObject hardware = received("POST", "/rdm/logs").getAsJsonObject("body");
        assertEquals("hardware", hardware.get("type").getAsString());
        assertEquals("Účtenky", hardware.getAsJsonObject("hardware").getAsJsonArray("printers").get(0).getAsJsonObject().get("printer_name").getAsString());
    }

    /** A pushed reset is acknowledged and signs the device out at the next start. */
    @Test
    public void pushedResetSignsOutAtNextStart() {
        OthersSession.main("1234");
        PushTest.fcm("object", "RDM_COMMAND", "command_id", "cmd-9", "command_type", "reset");
        // The push only sets rdm_pending_reset. The sign-out comes when MainActivity next starts:
        // it goes through LogoutActivity to LoginActivity, clears pref_auth_token and acknowledges
        // cmd-9.
        assertTrue(prefs().getBoolean("rdm_pending_reset", false));

        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent logout = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), logout.getComponent().getClassName());
        Activity out = Robolectric.buildActivity(LogoutActivity.class, logout).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs().getString("pref_auth_token", null));
        assertNotNull(received("POST", "/rdm/commands/cmd-9/ack"));
    }

    /** The PIN login is logged and sent to the backoffice; the sent event leaves the local table. */
    @Test
    public void loginEventReachesBackoffice() {
        OthersSession.main("1234");
        JsonObject event = received("POST", "/pos/events").getAsJsonObject("body").getAsJsonArray("events").get(0).getAsJsonObject();
        assertEquals("employee_login", event.get("event_type").getAsString());
        assertEquals("Jana Nováková", event.getAsJsonObject("payload").get("employee_name").getAsString());
        // The sent event is removed from the local PosEvent table, so a count of 0 confirms the
        // upload completed.
        waitFor(() -> new Select().from(PosEvent.class).count() == 0, 10);
    }
}
