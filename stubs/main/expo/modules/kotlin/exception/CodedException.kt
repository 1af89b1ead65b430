// Stand-in for Expo's error type that a module function rejects with.
package expo.modules.kotlin.exception

open class CodedException(message: String?) : Exception(message)
