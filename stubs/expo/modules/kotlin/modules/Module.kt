/*
 * Stand-in for Expo's Module base class (expo-modules-core). The host sets appContext before it
 * reads definition(); sendEvent hands an event to the host.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(name, body)
}
