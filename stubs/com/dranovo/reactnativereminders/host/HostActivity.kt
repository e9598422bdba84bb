// Stand-in for a React Native app's activity: it implements PermissionAwareActivity and hands the
// permission result to the PermissionListener that it was given.
package com.dranovo.reactnativereminders.host

import android.app.Activity
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

class HostActivity : Activity(), PermissionAwareActivity {
  private var permissionListener: PermissionListener? = null

  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener) {
    permissionListener = listener
    requestPermissions(permissions, requestCode)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }
}
