// Stand-in for the app's JavaScript side (absent from this project): it starts MainActivity under
// Robolectric, calls PcRemote's functions through the React host and collects the module's events.
package standin

import android.os.Looper
import com.facebook.react.ReactApplication
import com.torbetec.app.MainActivity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class JsSide(private val printEvents: Boolean = false) {
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  val host = (activity.application as ReactApplication).reactHost
  val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>?>>()

  init {
    host.onEvent = { _, name, body ->
      if (printEvents) println("  event $name $body")
      events.add(name to body)
    }
  }

  /** Calls PcRemote.[function] and returns what it settles with once the main looper has run. */
  fun call(function: String, vararg args: Any?): Any? {
    val promise = host.call("PcRemote", function, *args)
    idle()
    return promise.get()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** The next event named [name] within [ms], others skipped; null if none came. */
  fun await(name: String, ms: Long = 3000): Map<String, Any?>? {
    val end = System.currentTimeMillis() + ms
    while (true) {
      idle()
      val e = events.poll(50, TimeUnit.MILLISECONDS)
      if (e?.first == name) return e.second
      if (System.currentTimeMillis() > end) return null
    }
  }
}
