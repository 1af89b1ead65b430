// Stand-in for a USB PTP camera (a device, absent here) and for the system's USB bus around it.
// It answers the PTP operations the drivers send from the objects it holds; a shot adds an
// object from a file's bytes. ShadowCameraConnection carries the bulk transfers to it.
package standin

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsbManager

class FakeCamera(val vendorId: Int, productName: String = "PTP camera") {
  val device: UsbDevice
  @Volatile var plugged = false
    private set
  /** Operations this model does not support. */
  var refused = emptySet<Int>()
  private val objects = LinkedHashMap<Int, Pair<Int, ByteArray>>() // handle -> (format, bytes)
  private val events = ArrayDeque<Int>()   // Canon: handles of object-added records not yet read
  private val captures = ArrayDeque<Int>() // Sony: captures pending at handle 0xFFFFC001
  private val replies = ArrayDeque<ByteArray>() // containers waiting on the IN endpoint
  private var replyPos = 0
  private var nextHandle = 1

  init {
    val still = UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1)
    still.setEndpoints(arrayOf(
      UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
      UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
    val config = UsbConfiguration(1, "PTP", 0xC0, 1)
    config.setInterfaces(arrayOf(still))
    device = UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x0001, 0, 0, 0, "Maker", productName,
      "1.0", arrayOf(config), "0001", false, false, false, false, false).build(IUsbSerialReader.Default())
    // Its card holds one earlier photo, as a camera's card does.
    objects[nextHandle++] = 0x3801 to ByteArray(1024)
    // A new camera starts a fresh bus: no other device, no permission yet, a user who allows.
    ShadowUsbManager.reset()
    ShadowSystemUsbManager.allow = true
  }

  /** Plugs it in: listed by UsbManager, and the system broadcasts USB_DEVICE_ATTACHED. */
  fun plugIn(context: Context) {
    attached = this
    plugged = true
    shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, false)
    context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
  }

  /** Unplugs it: its transfers fail, and the system broadcasts USB_DEVICE_DETACHED. */
  fun unplug(context: Context) {
    plugged = false
    shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
    context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
  }

  /** Takes a shot: a new object from the file's bytes, JPEG for .jpg/.jpeg. Returns its handle. */
  @Synchronized fun shoot(file: File): Int {
    val jpeg = file.extension.lowercase() in setOf("jpg", "jpeg")
    val handle = nextHandle++
    objects[handle] = (if (jpeg) 0x3801 else 0x3000) to file.readBytes()
    if (vendorId == CANON) events += handle
    if (vendorId == SONY) captures += handle
    return handle
  }

  /** The host's OUT transfer: a command container, whose answer waits on the IN endpoint. */
  @Synchronized fun write(command: ByteArray): Int {
    if (!plugged) return -1
    val b = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN)
    val op = b.getShort(6).toInt() and 0xFFFF
    val params = IntArray((command.size - 12) / 4) { b.getInt(12 + 4 * it) }
    val (code, data) = answer(op, params)
    if (data != null) replies += container(2, op, b.getInt(8), data)
    replies += container(3, code, b.getInt(8), ByteArray(0))
    return command.size
  }

  /** The host's IN transfer: the next waiting container, in pieces of at most [length] bytes. */
  @Synchronized fun read(buffer: ByteArray, offset: Int, length: Int): Int {
    val head = replies.firstOrNull()
    if (!plugged || head == null) return -1
    val n = minOf(length, head.size - replyPos)
    head.copyInto(buffer, offset, replyPos, replyPos + n)
    replyPos += n
    if (replyPos == head.size) { replies.removeFirst(); replyPos = 0 }
    return n
  }

  private fun answer(op: Int, p: IntArray): Pair<Int, ByteArray?> {
    val handle = if (vendorId == SONY && p.firstOrNull() == SONY_CAPTURE) captures.firstOrNull() else p.firstOrNull()
    val obj = objects[handle]
    return when {
      op in refused -> 0x2005 to null
      op == 0x1001 -> OK to le(2, 100, 4, extensionId(), 2, 100)
      op == 0x1002 || op == 0x1003 -> OK to null
      op == 0x1004 -> OK to le(4, 1, 4, STORAGE)
      op == 0x1007 -> OK to le(4, objects.size, *objects.keys.flatMap { listOf(4, it) }.toIntArray())
      op == 0x1008 -> if (obj == null) NO_OBJECT to null
        else OK to le(4, STORAGE, 2, obj.first, 2, 0, 4, obj.second.size)
      op == 0x1009 -> if (obj == null) NO_OBJECT to null
        else OK to obj.second.also { if (p[0] == SONY_CAPTURE) captures.removeFirst() }
      vendorId == SONY && op in setOf(0x9201, 0x9202) -> OK to null
      vendorId == CANON && op in setOf(0x9114, 0x9115, 0x9117) -> OK to null
      vendorId == CANON && op == 0x9116 -> OK to
        le(*events.flatMap { listOf(4, 12, 4, 0xC1A7, 4, it) }.toIntArray(), 4, 8, 4, 0).also { events.clear() }
      vendorId == CANON && op == 0x9107 -> if (obj == null) NO_OBJECT to null
        else OK to obj.second.copyOfRange(minOf(p[1], obj.second.size), minOf(p[1] + p[2], obj.second.size))
      else -> 0x2005 to null
    }
  }

  private fun extensionId() = when (vendorId) { SONY -> 0x11; CANON -> 0x0B; NIKON -> 0x0A; else -> 0 }

  /** Little-endian fields given as (size, value) pairs. */
  private fun le(vararg sizeValue: Int): ByteArray {
    val b = ByteBuffer.allocate((0 until sizeValue.size step 2).sumOf { sizeValue[it] }).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until sizeValue.size step 2) {
      if (sizeValue[i] == 2) b.putShort(sizeValue[i + 1].toShort()) else b.putInt(sizeValue[i + 1])
    }
    return b.array()
  }

  private fun container(type: Int, code: Int, transactionId: Int, data: ByteArray) =
    le(4, 12 + data.size, 2, type, 2, code, 4, transactionId) + data

  companion object {
    const val SONY = 0x054C
    const val CANON = 0x04A9
    const val NIKON = 0x04B0
    private const val OK = 0x2001
    private const val NO_OBJECT = 0x2009
    private const val STORAGE = 0x00010001
    private const val SONY_CAPTURE = 0xFFFFC001L.toInt()

    /** The camera last plugged in, which ShadowCameraConnection's transfers reach. */
    @Volatile var attached: FakeCamera? = null
  }
}
