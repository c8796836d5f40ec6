/*
 * Asks the user for a list of runtime permissions passed in through newInstance and tells the host
 * activity once all of them are granted. onViewCreated reads the list and reports success at once
 * if every permission is already held. Otherwise the grant button calls requestPermissionsSafely.
 * Its result arrives in onRequestPermissionsResult, which either reports success or opens a dialog
 * that retries or finishes the activity.
 */
package cz.welrario.pos;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

public class PermissionFragment extends Fragment {

    public interface PermissionResultListener {
        void onAllPermissionsGranted();
    }

    private static final String TAG = "PermissionFragment";
    private static final int PERMISSION_REQUEST_CODE = 100;
    private static final String ARG_REQUIRED_PERMISSIONS = "required_permissions";

    /**
     * Permissions to check, taken from the arguments in onViewCreated; an empty array means
     * nothing is required.
     */
    private String[] permissions;

    /**
     * Stores the array in the arguments bundle so that it survives the fragment being recreated.
     */
    public static PermissionFragment newInstance(String[] requiredPermissions) {
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_REQUIRED_PERMISSIONS, requiredPermissions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permission, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments the list is empty, so hasAllPermissions returns true and the host is
        // told immediately.
        if (getArguments() != null) {
            permissions = getArguments().getStringArray(ARG_REQUIRED_PERMISSIONS);
        } else {
            permissions = new String[0];
        }

        Button grantButton = view.findViewById(R.id.grant_permissions_button);
        grantButton.setOnClickListener(v -> requestPermissionsSafely());

        if (hasAllPermissions()) {
            notifyPermissionsGranted();
        }
    }

    /**
     * Zkontroluje, zda aplikace má všechna potřebná oprávnění.
     */
    private boolean hasAllPermissions() {
        // A null list, which getStringArray returns when the key is absent, counts as everything
        // granted.
        if (permissions == null) return true;

        for (String permission : permissions) {
            // Stops at the first permission not granted; requireContext throws if the fragment is
            // not attached.
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Vyžádá oprávnění.
     */
    private void requestPermissionsSafely() {
        // Does nothing for an empty list, so the grant button has no effect in that case.
        if (permissions != null && permissions.length > 0) {
            Log.d(TAG, "Requesting permissions: " + Arrays.toString(permissions));

            // Before Android 6.0 permissions are granted at install time, so success is reported
            // without a request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, PERMISSION_REQUEST_CODE);
            } else {
                notifyPermissionsGranted(); // pro verze Android < 6.0
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Ignores results from requests that this fragment did not start with its own code.
        if (requestCode != PERMISSION_REQUEST_CODE) return;

        boolean allGranted = grantResults.length > 0;
        // An empty grantResults array (interrupted request) counts as not granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            notifyPermissionsGranted();
        } else {
            showRationaleDialog();
        }
    }

    /**
     * Zobrazí dialog s vysvětlením, že oprávnění jsou nutná.
     */
    private void showRationaleDialog() {
        // The dialog cannot be dismissed with back or an outside tap, so the user must either
        // retry the request or finish the host activity.
        new AlertDialog.Builder(requireContext())
                .setTitle("Potřebujeme oprávnění")
                .setMessage("Bez těchto oprávnění aplikace nebude fungovat správně. Povolíte je, prosím?")
                .setPositiveButton("Povolit", (dialog, which) -> requestPermissionsSafely())
                .setNegativeButton("Ukončit", (dialog, which) -> requireActivity().finish())
                .setCancelable(false)
                .show();
    }

    /**
     * Callback do hostitelské aktivity, že oprávnění byla udělena.
     */
    private void notifyPermissionsGranted() {
        // Hosts that do not implement PermissionResultListener get no notice.
        if (getActivity() instanceof PermissionResultListener) {
            ((PermissionResultListener) getActivity()).onAllPermissionsGranted();
        }
    }
}
