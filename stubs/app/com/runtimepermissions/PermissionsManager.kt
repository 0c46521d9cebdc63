// Stand-in for the runtime-permissions helper library, which no registry serves: the members the
// app calls, doing the real request through the platform.
package com.runtimepermissions

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object PermissionsManager {

    /**
     * Permissions already granted are accepted at once. The others are asked for, and the user's
     * answer is reported as accepted, denied (may be asked again) and never-ask lists. onAccepted
     * is always called, with an empty list when nothing was granted.
     */
    fun askPermissions(activity: FragmentActivity, permissions: Array<String>, callback: PermissionCallBack) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            callback.onAccepted(ArrayList(permissions.toList()))
            return
        }
        val launcher = activity.activityResultRegistry.register(
            "com.runtimepermissions", ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val accepted = ArrayList(permissions.filter { it !in missing || results[it] == true })
            val refused = missing.filter { results[it] != true }
            val denied = ArrayList(refused.filter { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) })
            val neverAsk = ArrayList(refused.filter { it !in denied })
            callback.onAccepted(accepted)
            if (denied.isNotEmpty()) callback.onDenied(denied)
            if (neverAsk.isNotEmpty()) callback.onNeverAskPermissions(neverAsk)
        }
        launcher.launch(missing.toTypedArray())
    }
}
