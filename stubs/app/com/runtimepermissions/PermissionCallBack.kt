// Stand-in for the runtime-permissions helper library, which no registry serves: the members the
// app calls, doing the real request through the platform.
package com.runtimepermissions

interface PermissionCallBack {
    fun onAccepted(list: ArrayList<String>)

    fun onDenied(list: ArrayList<String>)

    fun onNeverAskPermissions(list: ArrayList<String>)
}
