// Stand-in for the platform's runtime-permission helper: what PermissionsDispatcher reports to.
package ctrip.android.basebusiness.permission;

public interface PermissionListener {
    /** All the permissions asked for are already granted. */
    void onPermissionsGranted(int requestCode, int[] grantResults, String... permissions);

    /** Some of the permissions were refused. */
    void onPermissionsDenied(int requestCode, int[] grantResults, String... permissions);

    /** The user refused before: the listener decides whether to ask again (requestPermissionsByFragment). */
    void onShowRequestPermissionRationale(int requestCode, boolean deniedBefore, String... permissions);

    /** The request could not be made (no permissions, or the fragment is not attached). */
    void onPermissionsError(int requestCode, int[] grantResults, String errorMsg, String... permissions);
}
