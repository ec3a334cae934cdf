/*
 * Stand-in for Expo's AppContext (expo-modules-core), part of the host that loads this module and
 * cannot run here. It hands the module the Android context and carries the events the module
 * sends to the host's listener, where the real runtime carries them to JavaScript.
 */
package expo.modules.kotlin

import android.content.Context

class AppContext(
    val reactContext: Context?,
    val onEvent: (name: String, body: Map<String, Any?>?) -> Unit,
)
