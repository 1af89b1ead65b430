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
    val (rc, storages) = ptp.tx(0x1004)
    if (rc != 0x2001 || storages.size < 4) return emptyList()
    var off = 0
    val n = le32(storages, off).also { off += 4 }
    val storageIds = ArrayList<Int>()
    var i = 0
    // Bounded by both the count and the body length, so an oversized count stops at the end of the
    // data.
    while (i < n && off + 4 <= storages.size) { storageIds.add(le32(storages, off)); off += 4; i++ }
    // Collect the object handles in every storage.
    val all = LinkedHashSet<Int>()
    for (storageId in storageIds) {
      // Format 0 and parent 0 request every object handle in that storage, with no filtering.
      val (hrc, handles) = ptp.tx(0x1007, storageId, 0, 0)
      if (hrc == 0x2001 && handles.size >= 4) {
        var o2 = 0; val cnt = le32(handles, o2).also { o2 += 4 }; var j = 0
        while (j < cnt && o2 + 4 <= handles.size) { all.add(le32(handles, o2)); o2 += 4; j++ }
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
