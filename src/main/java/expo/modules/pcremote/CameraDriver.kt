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
  fun connect(ptp: Ptp): List<Map<String, Any?>>

  /**
   * Null means nothing has finished yet; this may run several PTP transactions per call.
   */
  fun pullCapture(ptp: Ptp, cacheDir: File): Map<String, Any?>?

  fun diagnostic(): String? = null
}

internal fun driverFor(vendorId: Int): CameraDriver? = when (vendorId) {
  0x054C -> SonyDriver()
  0x04A9 -> CanonDriver()
  0x04B0 -> NikonDriver()
  else -> null
}

internal fun vendorName(vendorId: Int): String = when (vendorId) {
  0x054C -> "Sony"
  0x04A9 -> "Canon"
  0x04B0 -> "Nikon"
  else -> "Unknown"
}

/** The vendor extension id of a PTP DeviceInfo body, or "" when the body is too short. */
internal fun deviceInfoNote(b: ByteArray): String =
  if (b.size >= 6) "vendorExtId=0x%08X".format(le32(b, 2)) else ""

/** Writes a capture to a new .jpg in [cacheDir] and returns the row handed to JS. */
internal fun saveCapture(data: ByteArray, cacheDir: File, elapsedMs: Long, objectSize: Int): Map<String, Any> {
  val file = File.createTempFile("capture_", ".jpg", cacheDir)
  file.writeBytes(data)
  return mapOf("uri" to "file://" + file.absolutePath, "bytes" to data.size,
    "elapsedMs" to elapsedMs, "objectSize" to objectSize)
}
