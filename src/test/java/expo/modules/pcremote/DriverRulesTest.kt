package expo.modules.pcremote

import android.hardware.usb.UsbManager
import java.io.File
import java.io.IOException
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.FakeCamera

/** The transport and capture rules the jobs rest on, on a camera reached without the app's calls. */
@RunWith(RobolectricTestRunner::class)
class DriverRulesTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun ptpTo(camera: FakeCamera): Ptp {
    camera.plugIn(app)
    val intf = camera.device.getInterface(0)
    return Ptp(app.getSystemService(UsbManager::class.java)!!.openDevice(camera.device),
      intf.getEndpoint(0), intf.getEndpoint(1))
  }

  private fun shot(ext: String, bytes: ByteArray = Random.nextBytes(1000)) =
    File.createTempFile("shot", ".$ext").apply { writeBytes(bytes) }

  @Test
  fun ptpReadsLongDataPhasesWholeAndThrowsOnFailedTransfers() {
    val camera = FakeCamera(FakeCamera.NIKON)
    val ptp = ptpTo(camera)
    val bytes = Random.nextBytes(100_000)
    val handle = camera.shoot(shot("jpg", bytes))
    val (code, data) = ptp.tx(0x1009, handle)
    assertEquals(0x2001, code)
    assertArrayEquals(bytes, data)
    camera.unplug(app)
    assertThrows(IOException::class.java) { ptp.tx(0x1001) }
  }

  @Test
  fun canonSkipsObjectsThatAreNotJpeg() {
    val camera = FakeCamera(FakeCamera.CANON)
    val ptp = ptpTo(camera)
    val driver = CanonDriver().apply { connect(ptp) }
    camera.shoot(shot("cr2"))
    assertNull(driver.pullCapture(ptp, app.cacheDir))
  }

  @Test
  fun canonFallsBackToTheHandlePollWhenGetEventFails() {
    val camera = FakeCamera(FakeCamera.CANON).apply { refused = setOf(0x9116) }
    val ptp = ptpTo(camera)
    val driver = CanonDriver().apply { connect(ptp) }
    repeat(4) { assertNull(driver.pullCapture(ptp, app.cacheDir)) } // the fourth takes the baseline
    camera.shoot(shot("jpg"))
    repeat(3) { assertNull(driver.pullCapture(ptp, app.cacheDir)) }
    assertNotNull(driver.pullCapture(ptp, app.cacheDir))
  }

  @Test
  fun handlePollerTakesABaselineThenReportsEachNewHandleOnce() {
    val camera = FakeCamera(FakeCamera.NIKON)
    val ptp = ptpTo(camera)
    val poller = HandlePoller()
    assertEquals(emptyList<Int>(), poller.newHandles(ptp))
    val handle = camera.shoot(shot("jpg"))
    assertEquals(listOf(handle), poller.newHandles(ptp))
    assertEquals(emptyList<Int>(), poller.newHandles(ptp))
  }
}
