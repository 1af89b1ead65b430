// Stand-in for the system's USB permission dialog (absent here): the user answers at once,
// allowing unless told to deny, and the app's PendingIntent is sent with the answer.
package standin

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class ShadowSystemUsbManager : ShadowUsbManager() {
  @Implementation
  protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
    if (allow) grantPermission(device)
    pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
      .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow))
  }

  companion object {
    @Volatile var allow = true
  }
}
