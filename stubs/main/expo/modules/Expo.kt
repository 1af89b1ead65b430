// Stand-in for Expo's Android glue (served only as sources needing the whole React Native build),
// with the members the app calls.
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost

class ReactActivityDelegateWrapper(
  activity: Activity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<Class<*>>): ReactHost =
    ReactHost(context, packageList)
}

/** No package of the app listens to the application's lifecycle, so there is nothing to dispatch. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
