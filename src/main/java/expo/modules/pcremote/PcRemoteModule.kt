package expo.modules.pcremote

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * USB-tethered camera control via Android's USB Host API. Speaks PTP over
 * Bulk transfers through a per-vendor CameraDriver.
 *
 *  • handshake(deviceName) → steps[] : claim the still-image interface, then
 *    run the driver's connect steps
 */
class PcRemoteModule : Module() {

    private var conn: UsbDeviceConnection? = null
    private var intf: UsbInterface? = null
    private var ptp: Ptp? = null
    private var driver: CameraDriver? = null
    private var lastInterfaceNote: String? = null

    // Background watch loop state
    private val lock = Any()
    /**
     * This is written from JS calls and from the watch thread itself and read by the loop, so it
     * must be volatile.
     */
    @Volatile private var watching = false
    @Volatile private var watchThread: Thread? = null

    // Forwards USB attach/detach broadcasts to JS.
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // Broadcasts without a device extra are ignored.
            val d: UsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> sendEvent("onUsbAttached", mapOf(
                    "deviceName" to d.deviceName,
                    "vendor" to vendorName(d.vendorId),
                    "supported" to (driverFor(d.vendorId) != null),
                    "isSony" to (d.vendorId == 0x054C),
                ))
                UsbManager.ACTION_USB_DEVICE_DETACHED -> sendEvent("onUsbDetached", mapOf(
                    "deviceName" to d.deviceName))
            }
        }
    }

    private val context: Context
        get() = appContext.reactContext ?: throw CodedException("No application context")

    private val usb: UsbManager
        get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

    override fun definition() = ModuleDefinition {
        Name("PcRemote")
        // Events sent to JS.
        Events("onPhoto", "onStatus", "onUsbAttached", "onUsbDetached")

        // Register the USB attach/detach BroadcastReceiver once the module is
        // up (and tear it down on destroy).
        OnCreate {
            appContext.reactContext?.let { ctx ->
                val filter = IntentFilter().apply {
                    addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                }
                if (Build.VERSION.SDK_INT >= 33) {
                    ctx.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    ctx.registerReceiver(usbReceiver, filter)
                }
            }
        }
        OnDestroy {
            // Unregistering throws if registration never happened, for example when reactContext
            // was null in OnCreate.
            runCatching { appContext.reactContext?.unregisterReceiver(usbReceiver) }
            // A live session or watch loop is ended so its interface and connection are released.
            disconnectInternal()
        }

        /** LAN IPv4 addresses of this phone (non-loopback, non-link-local) on interfaces that are up. */
        AsyncFunction("listIpAddresses") {
            val out = mutableListOf<Map<String, Any>>()
            for (ni in NetworkInterface.getNetworkInterfaces() ?: return@AsyncFunction out) {
                // An interface whose state cannot be read is skipped.
                if (runCatching { !ni.isUp || ni.isLoopback }.getOrDefault(true)) continue
                for (a in ni.inetAddresses) {
                    if (a is Inet4Address && !a.isLoopbackAddress && !a.isLinkLocalAddress) {
                        // Addresses without a host string are skipped.
                        out.add(mapOf("name" to ni.name, "address" to (a.hostAddress ?: continue)))
                    }
                }
            }
            out
        }

        AsyncFunction("listDevices") {
            usb.deviceList.values.map { d: UsbDevice ->
                mapOf("deviceName" to d.deviceName, "vendorId" to d.vendorId,
                      "productId" to d.productId,
                      "productName" to (runCatching { d.productName }.getOrNull() ?: ""),
                      "vendor" to vendorName(d.vendorId),
                      "supported" to (driverFor(d.vendorId) != null),
                      "isSony" to (d.vendorId == 0x054C))
            }
        }

        // Triggers the Android USB permission dialog for this device,
        // resolving true if the user grants it.
        AsyncFunction("requestPermission") { deviceName: String, promise: Promise ->
            val dev = usb.deviceList[deviceName]
            // An unknown device name resolves false rather than rejecting.
            if (dev == null) {
                promise.resolve(false)
                return@AsyncFunction
            }
            if (usb.hasPermission(dev)) {
                promise.resolve(true)
                return@AsyncFunction
            }
            val action = "expo.modules.pcremote.USB_PERMISSION"
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    if (intent.action == action) {
                        // The receiver is one-shot, so the promise resolves once per dialog.
                        runCatching { context.unregisterReceiver(this) }
                        promise.resolve(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    }
                }
            }
            val filter = IntentFilter(action)
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
            // The system writes EXTRA_PERMISSION_GRANTED into this intent, so on API 31+ it must
            // be mutable or the result would always read false.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            val pi = PendingIntent.getBroadcast(
                context, 0,
                Intent(action).setPackage(context.packageName), flags,
            )
            usb.requestPermission(dev, pi)
        }

        // Opens the still-image interface and returns the step list.
        AsyncFunction("handshake") { deviceName: String ->
            disconnectInternal()
            val dev = usb.deviceList[deviceName] ?: throw CodedException("USB device not found")
            if (!usb.hasPermission(dev)) throw CodedException("No USB permission")
            val drv = driverFor(dev.vendorId)
                ?: throw CodedException(String.format("Unsupported camera (vendor 0x%04X) — USB tether supports Sony, Canon, Nikon.", dev.vendorId))

            val uif = findStillImageInterface(dev) ?: throw CodedException("No still-image (PTP) interface — is the camera in PC / PTP mode?")
            // For example "class=6/1/1 (PTP ✓)" for a standard PTP interface.
            lastInterfaceNote = String.format("class=%d/%d/%d%s", uif.interfaceClass, uif.interfaceSubclass,
                uif.interfaceProtocol,
                if (uif.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE) " (PTP ✓)" else " — NOT the still-image class; opened as a fallback")

            val connection = usb.openDevice(dev) ?: throw CodedException("openDevice failed")
            // Passing true forces a kernel driver off the interface. Each failure from here on
            // closes the connection so the handle is not leaked.
            if (!connection.claimInterface(uif, true)) {
                connection.close(); throw CodedException("claimInterface failed")
            }
            val inEp = endpoint(uif, UsbConstants.USB_DIR_IN) ?: run {
                connection.close(); throw CodedException("No bulk IN endpoint")
            }
            val outEp = endpoint(uif, UsbConstants.USB_DIR_OUT) ?: run {
                connection.close(); throw CodedException("No bulk OUT endpoint")
            }
            // Fields are stored only after every check has passed. disconnectInternal has already
            // cleared them, so a failed handshake leaves no half-open session.
            conn = connection; intf = uif
            val p = Ptp(connection, inEp, outEp)
            ptp = p; driver = drv

            // This step is informational and not required. ok is false when the fallback interface
            // was opened.
            val steps = mutableListOf<Map<String, Any?>>(
                mapOf("step" to "USB interface", "ok" to (uif.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE),
                      "code" to "—", "bytes" to 0, "note" to (lastInterfaceNote ?: ""), "required" to false)
            )
            steps += drv.connect(p)
            steps
        }

        // Pull the newest camera capture. Returns it with "hasNew": true, or a
        // map with "hasNew": false when there's nothing new this poll.
        AsyncFunction("pullCapture") {
            // The driver's map gets "hasNew": true added. A null result becomes a map holding only
            // "hasNew": false.
            pullCaptureInternal()?.plus("hasNew" to true) ?: mapOf<String, Any>("hasNew" to false)
        }

        // Background watch loop — polls the camera while watching, firing
        // onPhoto per new capture and onStatus on diagnostics or disconnect.
        AsyncFunction("startWatch") { startWatchLoop() }
        AsyncFunction("stopWatch") { stopWatchLoop() }

        AsyncFunction("disconnect") { disconnectInternal() }
    }

    /** Polls the current camera for its newest capture under the lock. Returns null if there is no USB/camera session or nothing new. */
    private fun pullCaptureInternal(): Map<String, Any?>? = synchronized(lock) {
        val p = ptp ?: return@synchronized null
        val d = driver ?: return@synchronized null
        d.pullCapture(p, context.cacheDir)
    }

    /** Polls the current camera for new captures, firing onPhoto per new file
     *  and onStatus on diagnostics or after repeated failures. */
    private fun startWatchLoop() {
        if (watching) return
        watching = true
        Thread {
            var failures = 0
            var lastStatus: String? = null
            // The failure count resets on any successful poll, so only three consecutive
            // exceptions stop the loop and report a disconnect. A thread that is no longer the
            // current watch thread (one that outlived a stop's join) ends as well.
            while (watching && watchThread === Thread.currentThread()) {
                val r = try {
                    val p = pullCaptureInternal()
                    failures = 0
                    p
                } catch (e: Exception) {
                    failures += 1
                    // Only give up after repeated failures.
                    if (failures >= 3) {
                        watching = false
                        sendEvent("onStatus", mapOf("disconnected" to true, "error" to (e.message ?: "USB error")))
                    }
                    // After a failure below the limit, r is null and watching is still true, so
                    // the loop falls through to the diagnostic and the 250 ms sleep before
                    // retrying.
                    null
                }
                if (r != null) {
                    sendEvent("onPhoto", r)
                    // A photo clears the remembered status, so the same diagnostic is sent again
                    // if it comes back afterwards.
                    lastStatus = null
                } else if (watching) {
                    // Relay the driver's diagnostic text to JS when it changes.
                    val status = runCatching { driver?.diagnostic() }.getOrNull()
                    if (status != null && status != lastStatus) {
                        sendEvent("onStatus", mapOf("disconnected" to false, "error" to status))
                        lastStatus = status
                    }
                    // It sleeps only when nothing new arrived, so after a photo it polls again at
                    // once to drain queued captures.
                    try { Thread.sleep(250) } catch (_: InterruptedException) {}
                }
            }
        }.also { watchThread = it }.start()
    }

    private fun stopWatchLoop() {
        watching = false
        // The join is capped at 2500 ms so stopping never blocks indefinitely on a stuck transfer.
        watchThread?.let { runCatching { it.join(2500) } }
        watchThread = null
    }

    private fun disconnectInternal() {
        stopWatchLoop()
        // The lock waits out a transfer that a watch thread outliving the join is still running.
        synchronized(lock) {
            // PTP CloseSession
            runCatching { ptp?.tx(0x1003) }
            // Each teardown step is wrapped separately so one error does not skip the ones after it.
            // The fields are cleared regardless.
            runCatching { intf?.let { conn?.releaseInterface(it) } }
            runCatching { conn?.close() }
            ptp = null; intf = null; conn = null; driver = null
        }
    }

    private fun findStillImageInterface(d: UsbDevice): UsbInterface? {
        for (i in 0 until d.interfaceCount) {
            val uif = d.getInterface(i)
            if (uif.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE) return uif
        }
        // With no still-image interface the first interface is used as a fallback, so null is
        // returned only for a device with zero interfaces.
        return if (d.interfaceCount > 0) d.getInterface(0) else null
    }

    private fun endpoint(intf: UsbInterface, direction: Int): UsbEndpoint? {
        for (i in 0 until intf.endpointCount) {
            val e = intf.getEndpoint(i)
            // Only bulk endpoints qualify. The first match in the given direction is used.
            if (e.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                && e.direction == direction) return e
        }
        return null
    }

}
