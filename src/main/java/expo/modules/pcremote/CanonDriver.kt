package expo.modules.pcremote

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.LinkedHashSet

/**
 * Canon dialect.
 *
 * Session: plain PTP, plus, as separate best-effort steps, the EOS
 * remote/event mode (0x9114/0x9115). Each step is isolated, so a failure
 * there does not stop the connect.
 *
 * Finished capture: driven by an EOS 0x9116 `EOS_GetEvent` poll. Certain
 * event types carry an object handle, which is fetched right away. Every
 * fourth poll also checks for new object handles, and if the event ring can't
 * be read, the handle poll is the only way a finished photo surfaces.
 */
internal class CanonDriver : CameraDriver {
  override val name = "canon"

  private val poller = HandlePoller()
  /**
   * Insertion order lets the oldest handle be evicted first once more than 500 are held.
   */
  private val fetched = LinkedHashSet<Int>()
  private var polls = 0

  override fun connect(ptp: Ptp): List<Map<String, Any>> {
    val steps = plainSessionSteps(ptp)

    // Optional EOS steps: a failure here is logged but never stops the connect.
    // The remote-mode(1) request is sent once up front; its result is reused below.
    val remoteModeRc = runCatching { ptp.tx(0x9114, 0x01).first }.getOrDefault(-1)
    for ((name, code, params) in listOf(
        Triple("EOS_SetRemoteMode(1)", 0x9114, intArrayOf(0x01)),
        Triple("EOS_SetRemoteMode(0x15)", 0x9114, intArrayOf(0x15)),
        Triple("EOS_SetEventMode", 0x9115, intArrayOf(0x01)))) {
      // 0x15 is tried only when mode 1 was not accepted, including when sending it threw
      // (remoteModeRc is -1).
      if (name == "EOS_SetRemoteMode(0x15)" && remoteModeRc == 0x2001) continue // 0x01 already ACK'd
      try {
        // The mode(1) row reuses the earlier result, so no second request is sent and bytes is 0;
        // -1 formats as "0xFFFFFFFF".
        val (rc, body) = if (name == "EOS_SetRemoteMode(1)") remoteModeRc to byteArrayOf() else ptp.tx(code, *params)
        steps.add(mapOf("step" to name, "ok" to (rc == 0x2001),
          "code" to "0x%04X".format(rc), "bytes" to body.size, "note" to "",
          "required" to false))
      } catch (e: Exception) {
        steps.add(mapOf("step" to name, "ok" to false, "code" to "ERR", "bytes" to 0,
          "note" to (e.message ?: "error"), "required" to false))
      }
    }
    // Each session starts with a fresh handle baseline, an empty fetched set and a poll count of
    // 0.
    poller.reset()
    fetched.clear()
    polls = 0
    return steps
  }

  override fun diagnostic(): String? = unknownTypes

  /**
   * Fetch [handle] only if it hasn't been fetched yet and its format is JPEG.
   * Reads GetObjectInfo first so other formats are skipped without
   * downloading them; if the info can't be read, the object is fetched anyway.
   */
  private fun takeIfWanted(ptp: Ptp, handle: Int, cacheDir: File): Map<String, Any>? {
    // add returns false for a handle already taken, so an event and the handle poll never fetch
    // the same object twice.
    if (!fetched.add(handle)) return null
    // Removes one entry, the oldest, keeping the set at 500.
    if (fetched.size > 500) fetched.iterator().apply { if (hasNext()) { next(); remove() } }
    val (irc, info) = runCatching { ptp.tx(0x1008, handle) }.getOrDefault(-1 to byteArrayOf())
    // ObjectFormat sits at bytes 4–5 of the PTP ObjectInfo; 0x3801 is the JPEG code.
    if (irc == 0x2001 && info.size >= 6) {
      val fmt = le16(info, 4)
      if (fmt != 0x3801) {
        Log.i("PcRemote", String.format("skip handle %d \u2014 format 0x%04X (not JPEG)", handle, fmt))
        return null
      }
    }
    val t0 = System.currentTimeMillis()
    // On failure the handle stays in fetched, so it is not retried.
    val data = runCatching { eosFetch(ptp, handle) }.getOrDefault(ByteArray(0))
    if (data.isEmpty()) return null
    Log.i("PcRemote", String.format("fetched handle %d (%d bytes)", handle, data.size))
    return saveCapture(data, cacheDir, System.currentTimeMillis() - t0, data.size)
  }

  private var unknownTypes: String? = null

  override fun pullCapture(ptp: Ptp, cacheDir: File): Map<String, Any>? {
    // Not wrapped, so a transport exception reaches the caller.
    val (rc, ev) = ptp.tx(0x9116)
    if (rc == 0x2001 && ev.size >= 8) {
      // Collect event types so we can see what the camera actually reports.
      val types = LinkedHashSet<Int>()
      var off = 0
      while (off + 8 <= ev.size) {
        val size = le32(ev, off)
        // Each record is a 4-byte size, then a 4-byte type. A size under 8, or one running past
        // the buffer, ends parsing, which prevents endless loops and out-of-range reads.
        if (size < 8 || off + size > ev.size) break
        val type = le32(ev, off + 4)
        types.add(type)
        // These event types carry an object handle right after the type.
        if (type == 0xC181 || type == 0xC1A7 || type == 0xC186 || type == 0xC1A8) {
          if (off + 12 <= ev.size) {
            // Returns the first wanted capture at once; later records are not read, and
            // unknownTypes keeps its old value.
            takeIfWanted(ptp, le32(ev, off + 8), cacheDir)?.let { return it }
          }
        }
        off += size
      }
      polls++
      if (polls % 4 == 0) {
        // Every fourth poll also checks for new object handles.
        for (h in runCatching { poller.newHandles(ptp) }.getOrDefault(emptyList())) {
          takeIfWanted(ptp, h, cacheDir)?.let {
            unknownTypes = null
            return it
          }
        }
      }
      // For example "events 0xC181,0xC1A7".
      unknownTypes = if (types.isEmpty()) null else "events " + types.joinToString(",") { String.format("0x%04X", it) }
      return null
    }
    // Event ring unreadable: fall back to polling for new object handles so a
    // finished photo still surfaces.
    if (polls % 4 == 0) Log.i("PcRemote", String.format("EOS_GetEvent code=0x%04X bytes=%d", rc, ev.size))
    // The log above uses the count before this increment. With polls starting at 0, the first
    // handle poll runs on the fourth unreadable read.
    polls++
    if (polls % 4 == 0) {
      val hs = runCatching { poller.newHandles(ptp) }.getOrDefault(emptyList())
      Log.i("PcRemote", "handle poll: ${hs.size} new")
      for (h in hs) {
        takeIfWanted(ptp, h, cacheDir)?.let { return it }
      }
    }
    return null
  }

  /** Chunked EOS fetch, then releases the object (0x9117). */
  private fun eosFetch(ptp: Ptp, handle: Int): ByteArray {
    // The chunk size is 2 MiB. A 5 MiB object takes three reads (2, 2, 1), and a short read ends
    // the loop.
    val chunk = 0x200000
    val buf = ByteArrayOutputStream()
    var offset = 0
    while (true) {
      val (rc, data) = ptp.tx(0x9107, handle, offset, chunk)
      // Stops on an error or an empty read; bytes already read are still returned.
      if (rc != 0x2001 || data.isEmpty()) break
      buf.write(data)
      offset += data.size
      if (data.size < chunk) break
    }
    // The release is sent even after a failed read; its result is ignored.
    runCatching { ptp.tx(0x9117, handle) }
    return buf.toByteArray()
  }
}

/** Plain PTP session steps, all required. */
internal fun plainSessionSteps(ptp: Ptp): MutableList<Map<String, Any>> {
  val steps = mutableListOf<Map<String, Any>>()
  for ((name, code, params) in listOf(
      Triple("GetDeviceInfo", 0x1001, intArrayOf()),
      Triple("OpenSession", 0x1002, intArrayOf(1)))) {
    try {
      // 0x2001 is the PTP OK response code; anything else marks the step as failed.
      val (rc, body) = ptp.tx(code, *params)
      steps.add(mapOf("step" to name, "ok" to (rc == 0x2001),
        "code" to "0x%04X".format(rc), "bytes" to body.size,
        "note" to (if (code == 0x1001) deviceInfoNote(body) else ""), "required" to true))
    } catch (e: Exception) {
      steps.add(mapOf("step" to name, "ok" to false, "code" to "ERR", "bytes" to 0,
        "note" to (e.message ?: "error"), "required" to true))
    }
  }
  return steps
}
