/*
 * Makes createMap return JavaOnlyMap, whose content-based equality lets the tests compare results
 * with JavaOnlyMap.of.
 */
package com.cynetro.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test stand-in for React Native's Arguments.createMap(). On a device it returns a
 * WritableNativeMap, which loads the native library reactnativejni that exists only as Android
 * device builds; on the JVM this shadow returns React Native's pure-Java JavaOnlyMap instead.
 * Loaded through src/test/resources/robolectric.properties.
 */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap {
      return JavaOnlyMap()
    }
  }
}
