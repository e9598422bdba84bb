/*
 * Registers RemindersModule with React Native as the package's only native module and supplies no
 * view managers.
 */
package com.dranovo.reactnativereminders

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays

class RemindersPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    // Arrays.asList gives a fixed-size list, and every call builds a new module instance.
    return Arrays.asList<NativeModule>(RemindersModule(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
