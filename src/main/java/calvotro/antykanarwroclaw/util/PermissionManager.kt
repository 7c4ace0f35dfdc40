/*
 * Wraps the check and the request for the coarse location permission, so a caller can test the
 * permission first and ask for it only when the test fails.
 */
package calvotro.antykanarwroclaw.util

import calvotro.antykanarwroclaw.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionManager {

    /**
     * Returns true only when coarse location is granted; a denied permission gives false.
     */
    fun arePermissionsGranted(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * The result arrives in the activity's permission callback under
     * PERMISSION_REQUEST_ACCESS_COARSE_LOCATION.
     */
    fun askForPermissions(activity: Activity) =
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), PERMISSION_REQUEST_ACCESS_COARSE_LOCATION)
}
