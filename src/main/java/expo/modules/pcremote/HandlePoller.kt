package expo.modules.pcremote

import java.util.LinkedHashSet

/**
 * Detects a finished capture by tracking the camera's object handles: after a
 * shutter press there's at least one new handle. First call only snapshots the
 * baseline (the camera already holds many old files) and reports none.
 */
internal class HandlePoller {
  /**
   * Null means no baseline has been taken yet.
   */
  private var known: Set<Int>? = null

  fun newHandles(ptp: Ptp): List<Int> {
    val (rc, h) = ptp.tx(0x1004)
    if (rc != 0x2001 || h.size < 4) return emptyList()
    var off = 0
    val n = le32(h, off).also { off += 4 }
    val ids = ArrayList<Int>()
    var i = 0
    // Bounded by both the count and the body length, so an oversized count stops at the end of the
    // data.
    while (i < n && off + 4 <= h.size) { ids.add(le32(h, off)); off += 4; i++ }
    // Collect the object handles for every id returned by the first call.
    val all = LinkedHashSet<Int>()
    for (folder in ids) {
      // Format 0 and parent 0 request every object handle under that id, with no filtering.
      val (fr, fh) = ptp.tx(0x1007, folder, 0, 0)
      if (fr == 0x2001 && fh.size >= 4) {
        var o2 = 0; val cnt = le32(fh, o2).also { o2 += 4 }; var j = 0
        while (j < cnt && o2 + 4 <= fh.size) { all.add(le32(fh, o2)); o2 += 4; j++ }
      }
    }
    if (all.isEmpty()) return emptyList()   // never replace the baseline with an empty read
    val prev = known
    // The latest full set becomes the baseline, so each new handle is reported only once.
    known = all
    return if (prev == null) emptyList() else all.filter { it !in prev }   // baseline call: none
  }

  fun reset() { known = null }
}
