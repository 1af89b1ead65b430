// Stand-in for Expo's module runtime (served only as sources needing the whole React Native
// build): the context a module sees, and the promise an AsyncFunction settles.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?, internal val emit: (String, Map<String, Any?>?) -> Unit)

class Promise {
  @Volatile private var settled = false
  @Volatile private var value: Any? = null
  @Volatile private var error: Exception? = null

  /** Unit reaches JS as null. */
  fun resolve(value: Any?) {
    this.value = value.takeUnless { it == Unit }
    settled = true
  }

  internal fun reject(error: Exception) {
    this.error = error
    settled = true
  }

  /** The value it settled with; throws its error, or IllegalStateException while pending. */
  fun get(): Any? {
    error?.let { throw it }
    check(settled) { "Promise is pending" }
    return value
  }
}
