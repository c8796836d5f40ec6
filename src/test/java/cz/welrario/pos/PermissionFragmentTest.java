/*
 * Adds PermissionFragment for the camera permission to a bare FragmentActivity and checks three
 * things: the grant button shows the string from the shipped resources, a click requests exactly
 * those permissions, and a granted result calls the host's listener once.
 */
package cz.welrario.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** The build serves the app: a screen inflates its layout and strings from the shipped resources and works. */
@RunWith(AppTestRunner.class)
public class PermissionFragmentTest {

    /**
     * Counts listener calls so the test can tell that none arrive before the result and exactly
     * one arrives after it.
     */
    public static class Host extends FragmentActivity implements PermissionFragment.PermissionResultListener {
        int granted;

        @Override
        public void onAllPermissionsGranted() {
            granted++;
        }
    }

    @Test
    public void grantButtonRequestsThePermissionsAndTellsTheHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        String[] wanted = {Manifest.permission.CAMERA};
        PermissionFragment fragment = PermissionFragment.newInstance(wanted);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        Button grant = host.findViewById(R.id.grant_permissions_button);
        assertEquals(host.getString(R.string.GrantPermissions), grant.getText().toString());
        assertEquals(0, host.granted);

        grant.performClick();
        assertArrayEquals(wanted, Shadows.shadowOf(host).getLastRequestedPermission().requestedPermissions);
        // Robolectric only records the request, so the result is handed to the fragment directly.
        fragment.onRequestPermissionsResult(100, wanted, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, host.granted);
    }
}
