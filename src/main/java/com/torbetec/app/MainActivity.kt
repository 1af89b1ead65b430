package com.torbetec.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme to AppTheme BEFORE onCreate.
    setTheme(R.style.AppTheme)
    // Passing null instead of savedInstanceState means no saved view or fragment state is
    // restored, so the React tree always starts fresh.
    super.onCreate(null)
  }

  /**
   * Must match the component name registered on the JavaScript side, or nothing renders.
   */
  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled
          ) {}
      )

  /**
   * On SDK 30 and below, back moves the task to the background instead of
   * finishing the root activity; only if that fails does the default run.
   */
  @Suppress("DEPRECATION")
  override fun invokeDefaultOnBackPressed() {
    // moveTaskToBack(false) only succeeds when this activity is the task root and returns false
    // otherwise; the default back handling runs only then.
    if (Build.VERSION.SDK_INT <= 30) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
