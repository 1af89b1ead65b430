package expo.modules.pcremote

import java.io.File

/**
 * Sony driver.
 *
 * `connect` runs the Sony handshake via Ptp.tx: GetDeviceInfo → OpenSession →
 * SDIO_Connect(1) → SDIO_Connect(2) → SDIO_GetExtDeviceInfo → SDIO_Connect(3),
 * recording one trace entry per step.
 * `pullCapture` reads the object info and then the object data of the pending
 * capture handle.
 */
internal class SonyDriver : CameraDriver {
  override val name = "sony"

  /**
   * Every step runs even if an earlier one fails, so the trace always holds six entries and
   * callers judge success from the "ok" flags.
   */
  override fun connect(ptp: Ptp): List<Map<String, Any?>> {
    val trace = mutableListOf<Map<String, Any?>>()
    fun record(
      label: String,
      required: Boolean,
      note: (ByteArray) -> String = { "" },
      block: () -> Pair<Int, ByteArray>,
    ) {
      try {
        val (code, b) = block()
        trace.add(mapOf(
          "step" to label, "ok" to (code == 0x2001), "code" to "0x%04X".format(code),
          "bytes" to b.size, "note" to note(b), "required" to required,
        ))
      } catch (e: Exception) {
        // A thrown step becomes an "ERR" entry instead of aborting, so the later steps still run.
        trace.add(mapOf(
          "step" to label, "ok" to false, "code" to "ERR", "bytes" to 0,
          "note" to (e.message ?: "error"), "required" to required,
        ))
      }
    }
    record("GetDeviceInfo", true, { b ->
      if (b.size >= 6) {
        val vendorExtId = le32(b, 2)
        // Vendor extension id 0x11 identifies Sony.
        "vendorExtId=0x%08X%s".format(vendorExtId, if (vendorExtId == 0x11) " (Sony ✓)" else "")
      } else {
        ""
      }
    }) { ptp.tx(0x1001) }
    record("OpenSession", true) { ptp.tx(0x1002, 1) }
    record("SDIO_Connect(1)", true) { ptp.tx(0x9201, 1, 0, 0) }
    record("SDIO_Connect(2)", true) { ptp.tx(0x9201, 2, 0, 0) }
    record("SDIO_GetExtDeviceInfo", true) { ptp.tx(0x9202, 0xC8) }
    record("SDIO_Connect(3)", true) { ptp.tx(0x9201, 3, 0, 0) }
    return trace
  }

  override fun pullCapture(ptp: Ptp, cacheDir: File): Map<String, Any?>? {
    // Sony exposes the pending capture under the fixed handle 0xFFFFC001.
    val info = ptp.tx(0x1008, 0xFFFFC001L.toInt())
    if (info.first != 0x2001) {
      return null
    }
    // ObjectInfo: compressed size at offset 8.
    val objectSize = if (info.second.size >= 12) le32(info.second, 8) else 0
    // The timer covers only the data transfer.
    val t0 = System.currentTimeMillis()
    val data = ptp.tx(0x1009, 0xFFFFC001L.toInt())
    if (data.first == 0x2001 && data.second.isNotEmpty()) {
      return saveCapture(data.second, cacheDir, System.currentTimeMillis() - t0, objectSize)
    }
    return null
  }
}
