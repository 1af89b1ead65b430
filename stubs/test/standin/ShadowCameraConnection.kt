// Stand-in for the USB wire (a device, absent here): UsbDeviceConnection's bulk transfers reach
// the attached FakeCamera, OUT as commands and IN as its answers. Robolectric's own shadow would
// send both directions into one pipe, so no answer could be read back.
package standin

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class ShadowCameraConnection : ShadowUsbDeviceConnection() {
  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
    bulkTransfer(endpoint, buffer, 0, length, timeout)

  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
    val camera = FakeCamera.attached ?: return -1
    return if (endpoint.direction == UsbConstants.USB_DIR_IN) camera.read(buffer, offset, length)
      else camera.write(buffer.copyOfRange(offset, offset + length))
  }
}
