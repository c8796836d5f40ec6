package cz.welrario.pos.testing;

import android.content.Context;
import android.preference.PreferenceManager;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;

import cz.welrario.pos.synchronize.SyncButtons;
import cz.welrario.pos.synchronize.SyncCustomers;
import cz.welrario.pos.synchronize.SyncData;
import cz.welrario.pos.synchronize.SyncElements;
import cz.welrario.pos.synchronize.SyncItemDependents;
import cz.welrario.pos.synchronize.SyncItems;
import cz.welrario.pos.synchronize.SyncModifiers;
import cz.welrario.pos.synchronize.SyncOptions;
import cz.welrario.pos.synchronize.SyncOrders;

/** A register signed in to channel 1 of the stand-in and synced by the app's own sync steps (as SyncActivity runs them). */
public final class CashdeskSetup {
    private CashdeskSetup() {
    }

    public static void signedInAndSynced() {
        Context c = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("pref_auth_token", "c1-7f3a9d2e5b8c4a61")
                .putInt("pref_sales_channel_id", 1).commit();
        SyncData.SyncInterface failing = (SyncData.SyncInterface) Proxy.newProxyInstance(CashdeskSetup.class.getClassLoader(),
                new Class<?>[]{SyncData.SyncInterface.class}, (p, m, a) -> {
                    if (!m.getName().equals("updateStatus")) throw new AssertionError("sync " + m.getName() + " " + java.util.Arrays.toString(a));
                    return null;
                });
        for (SyncData step : new SyncData[]{new SyncOptions(c), new SyncElements(c), new SyncItems(c), new SyncItemDependents(c),
                new SyncModifiers(c), new SyncCustomers(c), new SyncButtons(c), new SyncOrders(c)}) {
            step.setOnEventListner(failing);
            step.start();
        }
        // What SyncActivity sets after the sync; shifts and the PIN screen off unless a test turns them on.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("pref_use_items", true)
                .putBoolean("pref_use_shifts", false).putBoolean("pref_use_employees", false).commit();
    }
}
