// Stand-in for the app's JS UI (absent here), run by the README's start command: it starts the
// app under Robolectric and plays the JS side's PcRemote calls, printing each result and event.
// With -Dcamera=sony|canon|nikon|<hex vendor id> and -Dshots=a.jpg,b.cr2 it plugs in a
// FakeCamera and tethers it.
package standin

import expo.modules.kotlin.exception.CodedException
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val js = JsSide(printEvents = true)
    println("MainActivity up: component ${js.host.componentName}, module PcRemote " +
      "events ${js.host.module("PcRemote")?.events}")
    fun show(function: String, vararg args: Any?) {
      val result = try { js.call(function, *args) } catch (e: CodedException) { "error: ${e.message}" }
      if (result is List<*> && function == "handshake") {
        println("$function${args.toList()} ->")
        result.forEach { println("  $it") }
      } else {
        println("$function${args.toList()} -> $result")
      }
    }
    show("listIpAddresses")
    show("listDevices")
    show("requestPermission", "/dev/bus/usb/001/099")
    show("handshake", "/dev/bus/usb/001/099")

    val vendor = System.getProperty("camera") ?: return
    val camera = FakeCamera(VENDORS[vendor] ?: vendor.removePrefix("0x").toInt(16), "$vendor camera")
    println("plug in $vendor camera")
    camera.plugIn(js.activity)
    js.idle()
    show("listDevices")
    show("requestPermission", camera.device.deviceName)
    show("handshake", camera.device.deviceName)
    show("startWatch")
    Thread.sleep(600) // the driver's first handle poll only takes a baseline
    for (shot in System.getProperty("shots", "").split(",").filter { it.isNotBlank() }.map(::File)) {
      println("shoot ${shot.name} (${shot.length()} bytes)")
      camera.shoot(shot)
      js.await("onPhoto")?.let { println("  saved file ${File(it["uri"].toString().removePrefix("file://")).length()} bytes") }
    }
    show("stopWatch")
    show("pullCapture")
    show("disconnect")
    println("unplug")
    camera.unplug(js.activity)
    js.idle()
  }

  private companion object {
    val VENDORS = mapOf("sony" to FakeCamera.SONY, "canon" to FakeCamera.CANON, "nikon" to FakeCamera.NIKON)
  }
}
