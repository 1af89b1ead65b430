package expo.modules.pcremote

import expo.modules.kotlin.exception.CodedException
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.FakeCamera
import standin.JsSide
import standin.ShadowSystemUsbManager

/** The PcRemote jobs, called through the React host as the JS side does. */
@RunWith(RobolectricTestRunner::class)
class PcRemoteTest {
  private val js = JsSide()

  private fun plugIn(vendorId: Int) = FakeCamera(vendorId).also { it.plugIn(js.activity); js.idle() }

  private fun tether(vendorId: Int): Pair<FakeCamera, List<*>> {
    val camera = plugIn(vendorId)
    js.call("requestPermission", camera.device.deviceName)
    return camera to js.call("handshake", camera.device.deviceName) as List<*>
  }

  private fun error(function: String, vararg args: Any?) =
    try { js.call(function, *args); null } catch (e: CodedException) { e.message }

  @Test
  fun listIpAddressesHasNoLoopback() {
    for (row in js.call("listIpAddresses") as List<*>) {
      assertTrue((row as Map<*, *>)["address"] !in setOf(null, "127.0.0.1"))
    }
  }

  @Test
  fun listDevicesDescribesTheCamera() {
    plugIn(FakeCamera.SONY)
    val row = (js.call("listDevices") as List<*>).single() as Map<*, *>
    assertEquals(listOf("/dev/bus/usb/001/002", 0x054C, "PTP camera", "Sony", true, true),
      listOf(row["deviceName"], row["vendorId"], row["productName"], row["vendor"], row["supported"], row["isSony"]))
  }

  @Test
  fun requestPermissionAnswersAsTheUser() {
    val name = plugIn(FakeCamera.NIKON).device.deviceName
    assertEquals(false, js.call("requestPermission", "/dev/bus/usb/009/009"))
    ShadowSystemUsbManager.allow = false
    assertEquals(false, js.call("requestPermission", name))
    ShadowSystemUsbManager.allow = true
    assertEquals(true, js.call("requestPermission", name))
    ShadowSystemUsbManager.allow = false
    assertEquals(true, js.call("requestPermission", name)) // already granted: no dialog
  }

  @Test
  fun handshakeRunsEachVendorsSteps() {
    val steps = mapOf(
      FakeCamera.SONY to listOf("USB interface", "GetDeviceInfo", "OpenSession", "SDIO_Connect(1)",
        "SDIO_Connect(2)", "SDIO_GetExtDeviceInfo", "SDIO_Connect(3)"),
      FakeCamera.CANON to listOf("USB interface", "GetDeviceInfo", "OpenSession", "EOS_SetRemoteMode(1)", "EOS_SetEventMode"),
      FakeCamera.NIKON to listOf("USB interface", "GetDeviceInfo", "OpenSession"))
    val notes = mapOf(FakeCamera.SONY to "vendorExtId=0x00000011 (Sony ✓)",
      FakeCamera.CANON to "vendorExtId=0x0000000B", FakeCamera.NIKON to "vendorExtId=0x0000000A")
    for ((vendorId, names) in steps) {
      val rows = tether(vendorId).second.map { it as Map<*, *> }
      assertEquals(names, rows.map { it["step"] })
      assertTrue(rows.all { it["ok"] == true })
      assertEquals(notes[vendorId], rows[1]["note"])
    }
  }

  @Test
  fun handshakeRejectsUnsupportedOrUnpermittedCameras() {
    val other = plugIn(0x1234)
    js.call("requestPermission", other.device.deviceName)
    assertEquals("Unsupported camera (vendor 0x1234) — USB tether supports Sony, Canon, Nikon.",
      error("handshake", other.device.deviceName))
    val canon = plugIn(FakeCamera.CANON)
    assertEquals("No USB permission", error("handshake", canon.device.deviceName))
  }

  @Test
  fun pullCaptureSavesEachVendorsShot() {
    // Canon's shot is over 2 MiB, so it is read in chunks.
    for ((vendorId, size) in listOf(FakeCamera.SONY to 40_000, FakeCamera.CANON to 5_000_000, FakeCamera.NIKON to 40_000)) {
      val (camera) = tether(vendorId)
      assertEquals(false, (js.call("pullCapture") as Map<*, *>)["hasNew"]) // Nikon: the baseline
      val bytes = Random.nextBytes(size)
      camera.shoot(File.createTempFile("shot", ".jpg").apply { writeBytes(bytes) })
      val capture = js.call("pullCapture") as Map<*, *>
      assertEquals(true, capture["hasNew"])
      assertArrayEquals(bytes, File(capture["uri"].toString().removePrefix("file://")).readBytes())
      assertEquals(false, (js.call("pullCapture") as Map<*, *>)["hasNew"])
    }
  }

  @Test
  fun watchReportsPhotosThenTheLostCamera() {
    val (camera) = tether(FakeCamera.NIKON)
    js.call("pullCapture")
    js.call("startWatch")
    camera.shoot(File.createTempFile("shot", ".jpg").apply { writeBytes(Random.nextBytes(1000)) })
    assertEquals(1000, js.await("onPhoto")?.get("bytes"))
    camera.unplug(js.activity)
    assertEquals(true, js.await("onStatus")?.get("disconnected"))
    js.call("stopWatch")
  }

  @Test
  fun disconnectEndsTheSession() {
    val (camera) = tether(FakeCamera.SONY)
    js.call("disconnect")
    camera.shoot(File.createTempFile("shot", ".jpg"))
    assertEquals(mapOf("hasNew" to false), js.call("pullCapture"))
  }

  @Test
  fun destroyEndsTheWatchAndSession() {
    val (camera) = tether(FakeCamera.NIKON)
    js.call("pullCapture")
    js.call("startWatch")
    js.host.module("PcRemote")?.onDestroy?.invoke()
    camera.shoot(File.createTempFile("shot", ".jpg").apply { writeBytes(Random.nextBytes(1000)) })
    assertEquals(null, js.await("onPhoto", 1000))
  }

  @Test
  fun usbBroadcastsBecomeEvents() {
    val camera = plugIn(FakeCamera.CANON)
    assertEquals(mapOf("deviceName" to camera.device.deviceName, "vendor" to "Canon", "supported" to true,
      "isSony" to false), js.await("onUsbAttached"))
    camera.unplug(js.activity)
    assertEquals(mapOf("deviceName" to camera.device.deviceName), js.await("onUsbDetached"))
  }
}
