package expo.modules.pcremote

import java.io.File

/**
 * Nikon dialect: plain PTP.
 *
 * Session: GetDeviceInfo and OpenSession. Finished capture: new object handles
 * from HandlePoller, each fetched once by GetObject (0x1009); objects whose
 * GetObjectInfo names another format than JPEG are skipped.
 */
internal class NikonDriver : CameraDriver {
  override val name = "nikon"

  private val poller = HandlePoller()
  /** New handles not yet taken, so several captures between two polls all surface. */
  private val pending = ArrayDeque<Int>()

  override fun connect(ptp: Ptp): List<Map<String, Any>> {
    val steps = plainSessionSteps(ptp)
    poller.reset()
    pending.clear()
    return steps
  }

  /** Transport exceptions are not caught, so the watch loop sees a lost camera. */
  override fun pullCapture(ptp: Ptp, cacheDir: File): Map<String, Any>? {
    pending.addAll(poller.newHandles(ptp))
    while (pending.isNotEmpty()) {
      val handle = pending.removeFirst()
      // ObjectFormat sits at bytes 4–5 of the PTP ObjectInfo; 0x3801 is the JPEG code.
      val (irc, info) = ptp.tx(0x1008, handle)
      if (irc == 0x2001 && info.size >= 6 && le16(info, 4) != 0x3801) continue
      val t0 = System.currentTimeMillis()
      val (rc, data) = ptp.tx(0x1009, handle)
      if (rc == 0x2001 && data.isNotEmpty()) {
        return saveCapture(data, cacheDir, System.currentTimeMillis() - t0, data.size)
      }
    }
    return null
  }
}
