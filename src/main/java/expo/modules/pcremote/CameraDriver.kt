package expo.modules.pcremote

import java.io.File

/**
 * A camera-specific PTP dialect. The transport (Ptp) is shared; the session
 * setup sequence, how a finished capture is recognised, and pulling its bytes
 * live behind this interface.
 *
 * Contract:
 *  - connect() runs the per-camera PTP session setup and returns one log row
 *    per step.
 *  - pullCapture() returns a finished capture as a row map, or null.
 */
internal interface CameraDriver {
  /** Short identifier for logs / the UI (e.g. "canon"). */
  val name: String

  /**
   * Each row in the Canon implementation has the keys step, ok, code, bytes, note and required.
   */
  fun connect(ptp: Ptp): List<Map<String, Any>>

  /**
   * Null means nothing has finished yet; this may run several PTP transactions per call.
   */
  fun pullCapture(ptp: Ptp, cacheDir: File): Map<String, Any>?

  fun diagnostic(): String? = null
}
