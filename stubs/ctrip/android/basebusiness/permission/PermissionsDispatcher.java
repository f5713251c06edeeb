// Stand-in for the platform's runtime-permission helper: asks through the support Fragment, so the
// answer reaches the fragment's onRequestPermissionsResult.
package ctrip.android.basebusiness.permission;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class PermissionsDispatcher {

    /**
     * All granted → onPermissionsGranted; one refused before → onShowRequestPermissionRationale
     * (the listener asks again); else the permissions are requested.
     */
    public static void checkPermissionsByFragment(Fragment fragment, int requestCode, PermissionListener listener,
                                                  String... permissions) {
        if (fragment == null || fragment.getActivity() == null || permissions == null || permissions.length == 0) {
            if (listener != null) {
                listener.onPermissionsError(requestCode, new int[0], "no attached fragment or no permissions", permissions);
            }
            return;
        }
        int[] results = new int[permissions.length];
        boolean allGranted = true;
        boolean rationale = false;
        for (int i = 0; i < permissions.length; i++) {
            results[i] = ContextCompat.checkSelfPermission(fragment.getActivity(), permissions[i]);
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                rationale |= fragment.shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        if (allGranted) {
            if (listener != null) {
                listener.onPermissionsGranted(requestCode, results, permissions);
            }
        } else if (rationale && listener != null) {
            listener.onShowRequestPermissionRationale(requestCode, true, permissions);
        } else {
            requestPermissionsByFragment(fragment, requestCode, permissions);
        }
    }

    public static void requestPermissionsByFragment(Fragment fragment, int requestCode, String... permissions) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
