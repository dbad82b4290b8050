/*
 * Gives React Native one new PosRNSDKModule for each application context it passes in, and no view
 * managers, so the package adds no native UI components.
 */
package com.cynetro

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers PosRNSDKModule with the React Native app: list it in MainApplication's getPackages().
 */
class PosRNSDKPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(PosRNSDKModule(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
