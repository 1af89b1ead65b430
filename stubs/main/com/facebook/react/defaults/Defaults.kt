// Stand-in for React Native's default new-architecture entry points, with the members the app uses.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled = true
  lateinit var releaseLevel: ReleaseLevel
}

open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String?,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
