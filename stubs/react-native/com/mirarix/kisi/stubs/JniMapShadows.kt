// Stand-in for React Native's JNI map, whose native library no JVM loads: Robolectric shadows that
// keep a WritableNativeMap's entries in a Java map, so the real getters read what was put.
package com.mirarix.kisi.stubs

import com.facebook.react.bridge.ReactBridge
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.bridge.WritableNativeMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ReactBridge::class)
class ShadowReactBridge {
  companion object {
    @Implementation @JvmStatic fun staticInit() {}
  }
}

@Implements(ReadableNativeMap::class)
open class ShadowReadableNativeMap {
  protected val entries = LinkedHashMap<String, Any?>()

  @Implementation protected fun importKeys(): Array<String> = entries.keys.toTypedArray()

  @Implementation protected fun importValues(): Array<Any?> = entries.values.toTypedArray()
}

@Implements(WritableNativeMap::class)
class ShadowWritableNativeMap : ShadowReadableNativeMap() {
  @Implementation fun putString(key: String, value: String?) { entries[key] = value }
}
