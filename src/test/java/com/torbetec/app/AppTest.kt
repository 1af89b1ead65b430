package com.torbetec.app

import android.os.Build
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.JsSide

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun appStartsWithPcRemoteModule() {
    val js = JsSide()
    assertTrue(js.activity.application is MainApplication)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertEquals(R.style.AppTheme, js.activity.themeResId)
    assertEquals("main", js.host.componentName)
    assertEquals(listOf("onPhoto", "onStatus", "onUsbAttached", "onUsbDetached"), js.host.module("PcRemote")?.events)
  }

  @Test
  fun backRunsDefaultOnCurrentSdk() {
    val activity = JsSide().activity
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }

  @Test
  fun backMovesTaskToBackOnSdk30UnlessThatFails() {
    val root = JsSide().activity
    val other = JsSide().activity
    shadowOf(other).setIsTaskRoot(false)
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      root.onBackPressed()
      other.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    assertTrue(shadowOf(root).isTaskMovedToBack)
    assertFalse(root.isFinishing)
    assertTrue(other.isFinishing)
  }
}
