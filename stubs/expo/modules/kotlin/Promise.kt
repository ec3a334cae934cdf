/*
 * Stand-in for Expo's Promise (expo-modules-core): the JavaScript promise a native call settles.
 * Only resolve is called here.
 */
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)
}
