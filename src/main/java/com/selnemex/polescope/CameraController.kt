package com.selnemex.polescope

import android.content.Context
import android.content.SharedPreferences
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Surface
import com.jiangdg.usb.USBMonitor
import com.jiangdg.uvc.IFrameCallback
import com.jiangdg.uvc.UVCCamera
import java.nio.ByteBuffer

/**
 * Drives one UVC camera over USB: connects on attach, reopens itself after
 * stalls or reconnects, and exposes the raw hardware controls. Everything
 * runs on a single worker thread with internal retries, so the UI layer only
 * reports state instead of attempting its own recovery.
 */
class CameraController(
  private val ctx: Context,
  private val listener: Listener,
  /**
   * Which physical camera this controller drives; also names the worker
   * thread. Only the "main" controller remembers and prefers the camera the
   * user chose.
   */
  val role: String = "main",
) {

  interface Listener {
    fun onState(state: State, detail: String = "")
    fun onFrame(frame: ByteBuffer, width: Int, height: Int)
    fun onPreviewSize(width: Int, height: Int)
    fun onControls(c: Controls) {}
    fun onSettingReverted(what: String) {}
  }

  data class Controls(
    val key: String,           // device key these values belong to
    val aeAuto: Boolean?,      // null = unsupported
    val exposure: Int?,        // absolute points; null if unsupported or unreadable
    val awb: Boolean?,
    val wb: Int?,
    val af: Boolean?,
    val focus: Int?,
    val brightness: Int?,      // UVC brightness, not post-processing
    val contrast: Int?,
    val gain: Int?,
    val lowLight: Boolean,     // app-level low-light preset
  )

  enum class State {
    NO_CAMERA, ASKING_PERMISSION, PERMISSION_DENIED,
    OPENING, STREAMING, UNPLUGGED, RECONNECTING, ERROR
  }

  private val h: Handler
  private val thread = HandlerThread(
    /* name = */ "PoleScopeCam-$role"
  ).apply { start() }
  private val prefs = ctx.getSharedPreferences("polescope_cams", Context.MODE_PRIVATE)

  /**
   * Prefs keys belong to the *current* camera, so settings read off one
   * camera are never written onto another.
   */
  private fun camKey(): String? = currentDevice?.let { keyOf(it) }
  private fun pk(k: String): String = "${camKey()}|$k"
  private var monitor: USBMonitor? = null

  private var ctrlBlock: USBMonitor.UsbControlBlock? = null
  private var camera: UVCCamera? = null
  private var surface: Surface? = null
  private var surfaceTexture: SurfaceTexture? = null
  /** Device the next open targets. */
  private var currentDevice: UsbDevice? = null

  /** Optional gate: name of a device this controller must not pick up on its
   * own (attach, device intent, scan). An explicit selectCamera() ignores it. */
  @Volatile var avoid: (() -> String?)? = null

  /**
   * When avoid is unset or returns null, no device is avoided.
   */
  private fun avoided(d: UsbDevice): Boolean = d.deviceName == avoid?.invoke()

  @Volatile var state: State = State.NO_CAMERA
  @Volatile var width = 0
  @Volatile var height = 0
  @Volatile var vidPid: String = "-"
  @Volatile var deviceName: String = "-"
  @Volatile var productName: String = "-"
  @Volatile var formatName: String = "-"
  @Volatile var lastError: String = "-"
  @Volatile var supportedSizes: String = "-"
  @Volatile var totalFrames = 0L
  @Volatile var droppedGaps = 0       // inter-frame gaps > 250 ms in the last 5 s
  @Volatile var stallCount = 0        // stalls since this controller was created
  @Volatile var reconnectCount = 0    // reopens since the last camera switch
  @Volatile var openFailCount = 0
  @Volatile var detachCount = 0
  @Volatile var fps = 0f
  @Volatile var lowResOnly = false

  // --- per-session watchdog state ---
  @Volatile private var lastFrameAt = 0L
  @Volatile private var openedAt = 0L
  private val gapTimes = ArrayDeque<Long>()
  // Fallback after full-resolution failures: skips 1280x720 on later opens.
  private var preferLowRes = false
  private var fullResStalls = 0
  private var fpsWindowStart = 0L
  private var fpsWindowFrames = 0

  // --- camera-controls SafeWrite state ---
  // A setting write records pendingKey + pendingAt; if a frame stall follows
  // within the guard window, onStallDuringSettings() reverts it on the worker
  // thread.
  private var pendingKey: String? = null
  private var pendingAt = 0L
  private var pendingOld: Any? = null
  private var pendingAutoOld: Pair<String, Any?>? = null  // auto-mode key a manual write turned off
  private var appliedSavedAt = 0L   // worker thread; when saved settings were last applied
  private var savedApplyStalls = 0  // worker thread; >= 2 -> clear saved settings
  private var resetOnOpen = false   // worker thread; reopen with neutral settings
  private val GUARD_MS = 3000L

  init {
    h = Handler(thread.looper)
  }

  private val usbListener = object : USBMonitor.OnDeviceConnectListener {
    override fun onAttach(device: UsbDevice?) {
      if (device != null && isUvc(device) && !avoided(device)) h.postDelayed({
        // Never interrupts a camera that already has a connection.
        if (ctrlBlock == null) connect(device)
      }, 400)
    }
    override fun onDetach(device: UsbDevice?) {
      // A matching or null detach always tears down the session, and clears currentDevice so any
      // camera can be picked next.
      h.post {
      // A null device is accepted, but a detach for a *different* camera
      // never tears down the one we have.
      if (device != null && currentDevice != null &&
        device.deviceName != currentDevice!!.deviceName) return@post
      detachCount++
      closeCamera(); ctrlBlock = null; currentDevice = null
      setState(State.UNPLUGGED)
      }
    }
    override fun onConnect(device: UsbDevice?, ctrl: USBMonitor.UsbControlBlock?, createNew: Boolean) {
      h.post {
        if (ctrl == null) return@post
        // Ignore connect events for any other device.
        if (device != null && currentDevice != null &&
          device.deviceName != currentDevice!!.deviceName) return@post
        val reconnecting = state == State.UNPLUGGED || state == State.RECONNECTING
        // The same connect can be delivered more than once; never reopen a
        // camera that is already open.
        if (ctrlBlock != null && camera != null) return@post
        // The control block is stored even if no surface exists yet; setSurface() opens the camera
        // once one arrives.
        ctrlBlock = ctrl
        if (reconnecting) reconnectCount++
        openCamera("connect")
      }
    }
    override fun onDisconnect(device: UsbDevice?, ctrl: USBMonitor.UsbControlBlock?) {
      h.post {
        // A stale disconnect from a control block we already replaced must not
        // close the camera we are now using.
        if (ctrl != null && ctrl == ctrlBlock) closeCamera()
      }
    }
    override fun onCancel(device: UsbDevice?) {
      h.post { setState(State.PERMISSION_DENIED) }
    }
  }

  /**
   * Worker-only state is changed here only through h.post. Everything else touched here is a
   * volatile field or the synchronized gapTimes.
   */
  private val frameCb = IFrameCallback { buf ->
    val now = SystemClock.elapsedRealtime()
    val prev = lastFrameAt
    lastFrameAt = now
    totalFrames++
    if (prev != 0L && now - prev > 250L) {
      // Gaps over 250 ms feed the droppedGaps count.
      synchronized(gapTimes) { gapTimes.addLast(now) }
    }
    if (fpsWindowStart == 0L) fpsWindowStart = now
    fpsWindowFrames++
    if (now - fpsWindowStart >= 1000) {
      // For example, 45 frames over 1500 ms gives 30 fps. The window restarts after each update,
      // and the value only changes when a frame arrives.
      fps = fpsWindowFrames * 1000f / (now - fpsWindowStart)
      fpsWindowFrames = 0
      fpsWindowStart = now
    }
    // prev is 0 only for the first frame after openCamera. The posted check skips the STREAMING
    // transition if the camera was closed before it ran.
    if (prev == 0L) {
      h.post {
        if (camera != null) {
          setState(State.STREAMING)
          // Once frames are flowing, re-apply any saved manual controls.
          h.postDelayed({ onFirstFrames() }, 600)
        }
      }
    }
    listener.onFrame(buf, width, height)
  }

  private val watchdog = object : Runnable {
    override fun run() {
      val now = SystemClock.elapsedRealtime()
      synchronized(gapTimes) {
        // Keeps only gaps from the last 5 s, so droppedGaps is a sliding count refreshed every 500
        // ms.
        while (gapTimes.isNotEmpty() && now - gapTimes.first() > 5000) gapTimes.removeFirst()
        droppedGaps = gapTimes.size
      }
      if (camera != null) {
        // Measure from the session start too, otherwise a camera that dies
        // before it ever delivers a frame is never detected.
        val ref = if (lastFrameAt != 0L) lastFrameAt else openedAt + 2000
        if (now - ref > 2000) {
          onStallDuringSettings()
          stallCount++
          lastError = "no frame for 2 s (stall #$stallCount)"
          // Two stalls at 1280 wide before 30 s of stable streaming switch later opens to low
          // resolution. Only selectCamera() clears preferLowRes again.
          if (width >= 1280) { fullResStalls++; if (fullResStalls >= 2) preferLowRes = true }
          reconnectCount++
          closeCamera()
          setState(State.RECONNECTING, "stall")
          // ctrlBlock is kept, so the reopen 300 ms later reuses the same USB connection.
          h.postDelayed({ openCamera("watchdog") }, 300)
        } else if (lastFrameAt != 0L && now - openedAt > 30000) {
          // This requires a first frame plus 30 s since the open. It resets only the stall
          // counter, not preferLowRes.
          fullResStalls = 0  // 30 s stable; trust full resolution again
        }
      } else if (ctrlBlock == null && state == State.NO_CAMERA) {
        // No camera yet: rescan.
        scanAndConnect()
      }
      h.postDelayed(this, 500)
    }
  }

  val currentDeviceName: String? get() = currentDevice?.deviceName

  // --- device identity ---
  // A camera is identified by VID:PID plus its serial number (empty when it
  // cannot be read). The USB device path is not part of the key, so two
  // identical cameras without a serial share a key and therefore share saved
  // settings.

  private fun keyOf(d: UsbDevice): String {
    // Any failure while reading the serial yields an empty serial in the key.
    val serial = try { d.serialNumber } catch (_: Throwable) { null } ?: ""
    // For example, vendorId 4660, productId 22136 and no serial give "1234:5678:".
    return "%04X:%04X:%s".format(d.vendorId, d.productId, serial)
  }

  private fun labelOf(d: UsbDevice): String {
    val product = try { d.productName } catch (_: Throwable) { null }
    val maker = try { d.manufacturerName } catch (_: Throwable) { null }
    return listOfNotNull(maker?.trim()?.takeIf { it.isNotEmpty() },
      product?.trim()?.takeIf { it.isNotEmpty() })
      .joinToString(" ").ifEmpty { "USB camera" } +
      " (%04X:%04X)".format(d.vendorId, d.productId)
  }

  private fun isUvc(d: UsbDevice): Boolean {
    if (d.deviceClass == UsbConstants.USB_CLASS_VIDEO) return true
    for (i in 0 until d.interfaceCount)
      if (d.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_VIDEO) return true
    return false
  }

  // --- public API (all marshalled onto the worker thread) ---

  /** List attached UVC cameras. Two identical cameras can share one label, so
   * any label that occurs more than once is disambiguated with the bus path. */
  fun listCameras(cb: (List<CamInfo>, String?) -> Unit) = h.post {
    val devs = try { monitor?.deviceList?.filter { isUvc(it) } ?: emptyList() } catch (_: Throwable) { emptyList() }
    val infos = devs.map { CamInfo(it.deviceName, labelOf(it), keyOf(it)) }
    val dupLabels = infos.groupBy { it.label }.filterValues { it.size > 1 }.keys
    val list = infos.map { ci ->
      if (ci.label in dupLabels)
        // The bus and device number are appended. For example, "/dev/bus/usb/001/004" adds
        // "@001/004".
        ci.copy(label = "${ci.label} @${ci.deviceName.removePrefix("/dev/bus/usb/")}") else ci
    }
    cb(list, currentDevice?.deviceName)
  }

  /** Switch to a camera by USB device name. The main controller persists the
   * choice by identity. */
  fun selectCamera(deviceName: String) = h.post {
    val m = monitor ?: return@post
    val dev = try { m.deviceList.find { it.deviceName == deviceName } } catch (_: Throwable) { null } ?: return@post
    // Selecting the camera that is already open is a no-op.
    if (dev.deviceName == currentDevice?.deviceName && camera != null) return@post
    if (role == "main") prefs.edit().putString("preferred", keyOf(dev)).apply()
    closeCamera()
    // The old control block is closed explicitly so the connect below starts from a fresh
    // permission request.
    ctrlBlock?.let { try { it.close() } catch (_: Throwable) {} }
    ctrlBlock = null
    currentDevice = null
    reconnectCount = 0   // user switch = fresh session; drop per-stream fallbacks
    preferLowRes = false
    fullResStalls = 0
    connect(dev)
  }

  fun start() {
    // Calling start() again while a monitor exists does nothing.
    if (monitor != null) return
    monitor = USBMonitor(ctx, usbListener).also { it.register() }
    h.post { scanAndConnect() }
    h.postDelayed(watchdog, 500)
  }

  /**
   * The teardown is posted after closeCamera, so it runs after work already queued. monitor is
   * cleared at once so start() can register again.
   */
  fun stop() {
    h.removeCallbacks(watchdog)
    h.post { closeCamera() }
    val m = monitor; monitor = null
    h.post {
      try {
        m?.unregister(); m?.destroy()
      } catch (_: Throwable) {}
      ctrlBlock = null; currentDevice = null
    }
  }

  /** Surface to render into; null closes the camera. */
  fun setSurface(st: SurfaceTexture?) {
    h.post {
      surfaceTexture = st
      if (st == null) {
        closeCamera(); surface?.release(); surface = null
      } else if (ctrlBlock != null && camera == null) {
        openCamera("surface ready")
      }
    }
  }

  /** USB attach intent from the Activity; like an attach, it never interrupts a connected camera. */
  fun onDeviceIntent(device: UsbDevice?) {
    if (device != null && isUvc(device) && !avoided(device)) h.post { if (ctrlBlock == null) connect(device) }
  }

  /** Reopen the current camera, or rescan if none is connected. */
  fun forceReopen(): Boolean = h.post {
    if (ctrlBlock != null) {
      reconnectCount++
      closeCamera()
      openCamera("manual")
    } else scanAndConnect()
  }

  // --- internals (worker thread only) ---

  private fun scanAndConnect() {
    val m = monitor ?: return
    if (ctrlBlock != null) return  // already have a camera; auto-connect never interrupts
    val devs = try { m.deviceList.filter { isUvc(it) && !avoided(it) } } catch (_: Throwable) { emptyList() }
    val prefId = if (role == "main") prefs.getString("preferred", null) else null
    // The saved choice wins when that camera is attached; otherwise the first UVC device is used.
    val dev = devs.firstOrNull { keyOf(it) == prefId } ?: devs.firstOrNull()
    if (dev == null) {
      // UNPLUGGED is kept so an unplug is not reported as "no camera".
      if (state != State.UNPLUGGED) setState(State.NO_CAMERA)
    } else {
      connect(dev)
    }
  }

  private fun connect(device: UsbDevice) {
    val m = monitor ?: return
    // Permission is requested even when it is already granted. The state only changes to
    // ASKING_PERMISSION when it is not.
    if (ctrlBlock != null && currentDevice?.deviceName == device.deviceName) return
    currentDevice = device
    vidPid = "%04X:%04X".format(device.vendorId, device.productId)
    deviceName = device.deviceName
    productName = try { device.productName } catch (_: Throwable) { null } ?: "-"
    if (!m.hasPermission(device)) setState(State.ASKING_PERMISSION)
    m.requestPermission(device)
  }

  /** Re-request permission for the known device (e.g. after a permission deny). */
  fun retryPermission(): Boolean = h.post {
    val dev = currentDevice
    if (dev != null) monitor?.requestPermission(dev) else scanAndConnect()
  }

  private fun openCamera(why: String) {
    // Opening needs both a control block and a surface. If either is missing this returns quietly,
    // and onConnect or setSurface opens the camera once the other arrives.
    val ctrl = ctrlBlock ?: return
    val st = surfaceTexture ?: return
    // Closing first means a reopen never leaves two UVCCamera instances alive.
    closeCamera()
    setState(if (reconnectCount > 0) State.RECONNECTING else State.OPENING, why)

    val cam = UVCCamera()
    try {
      cam.open(ctrl)
    } catch (t: Throwable) {
      openFailCount++; lastError = "open: ${t.message?.take(120)}"
      try { cam.destroy() } catch (_: Throwable) {}
      // Retries repeat every 1.5 s for as long as the open keeps failing and the control block is
      // still held.
      setState(State.ERROR, "open failed"); h.postDelayed({ if (camera == null && ctrlBlock != null) openCamera("retry") }, 1500)
      return
    }
    supportedSizes = try {
      cam.supportedSizeList?.joinToString(" ") { "${it.width}x${it.height}" } ?: "?"
    } catch (_: Throwable) { "?" }

    // (w, h, mjpeg?) fallback chain.
    val chain = if (lowResOnly) listOf(Triple(640, 480, 1))
    else buildList {
      if (!preferLowRes) add(Triple(1280, 720, 1))
      add(Triple(640, 480, 1)); add(Triple(640, 480, 0)); add(Triple(320, 240, 0))
    }
    var started = false
    for ((w, bh, mjpeg) in chain) {
      try {
        cam.setPreviewSize(w, bh, 1, 31, mjpeg, if (mjpeg == 1) 1f else 0.5f)
        // width, height and formatName change only when the size is accepted, so they always
        // describe the size that was actually set.
        width = w; height = bh; formatName = if (mjpeg == 1) "MJPEG" else "YUYV"
      } catch (t: Throwable) { lastError = "size ${w}x$bh: ${t.message}"; continue }
      try {
        st.setDefaultBufferSize(width, height)
        surface?.release()
        surface = Surface(st)
        cam.setPreviewDisplay(surface)
        // 4: pixel format of the frames handed to frameCb
        cam.setFrameCallback(frameCb, 4)
        cam.startPreview()
        started = true
        break
      } catch (t: Throwable) {
        openFailCount++; lastError = "start: ${t.message?.take(120)}"
        try { cam.destroy() } catch (_: Throwable) {}
        // If 1280x720 fails to start, use lower resolution for future opens.
        if (!preferLowRes && width >= 1280) { preferLowRes = true }
        setState(State.ERROR, "start failed")
        h.postDelayed({ if (camera == null && ctrlBlock != null) openCamera("retry") }, 1000)
        return
      }
    }
    if (!started) {
      openFailCount++
      try { cam.destroy() } catch (_: Throwable) {}
      setState(State.ERROR, "no usable size"); h.postDelayed({ if (camera == null && ctrlBlock != null) openCamera("retry") }, 1500)
      return
    }
    // camera is set only after the preview has started. Until then the watchdog and the posted
    // frame handlers treat the session as closed.
    camera = cam
    // resetOnOpen is one-shot: it applies to a single successful open.
    if (resetOnOpen) {
      resetOnOpen = false
      // A stall followed a settings write: start over from neutral settings.
      fun run(v: () -> Unit) { try { v() } catch (_: Throwable) {} }
      run { cam.updateCameraParams() }
      run { cam.updateExposureRange() }
      run { cam.resetExposure() }
      run { if (cam.setExposureMode(8) != 0) cam.setExposureMode(2) }
      run { cam.resetWhiteBlance() }
      run { cam.setAutoWhiteBlance(true) }
      run { cam.resetFocus() }
      run { cam.setAutoFocus(true) }
      run { cam.resetBrightness() }
      run { cam.resetContrast() }
      run { cam.resetGain() }
      run { cam.setExposurePriority(0) }
    }
    openedAt = SystemClock.elapsedRealtime()
    // Resetting lastFrameAt makes the next frame count as the first one, which restarts the stall
    // reference and the STREAMING transition.
    lastFrameAt = 0L
    listener.onPreviewSize(width, height)
    setState(State.OPENING, "waiting for first frame")
  }

  private fun closeCamera() {
    val c = camera ?: return
    // camera is cleared before teardown so that already-posted tasks checking camera != null skip
    // this session.
    camera = null
    try { c.stopPreview() } catch (_: Throwable) {}
    try { c.destroy() } catch (_: Throwable) {}
    fps = 0f
  }

  private fun setState(s: State, detail: String = "") {
    state = s
    listener.onState(s, detail)
  }

  // --- camera controls (public API marshalled onto the worker thread) ---

  private fun sup(cam: UVCCamera, flag: Long): Boolean =
    try { cam.checkSupportFlag(flag) } catch (_: Throwable) { false }

  private fun <T> tryGet(v: () -> T): T? = try { v() } catch (_: Throwable) { null }

  /** Snapshot the hardware state of the supported controls. */
  private fun readControls(cam: UVCCamera): Controls {
    // Support bits; processing-unit controls carry the 0x80000000 bit.
    val ae = sup(cam, 0x2)
    val absAvail = sup(cam, 0x8) &&
      tryGet { cam.updateExposureRange() } == true
    val wbA = sup(cam, 0x80001000)
    val wbV = sup(cam, 0x80000040)
    val afA = sup(cam, 0x20000)
    val afV = sup(cam, 0x20)
    val bri = sup(cam, 0x80000001)
    val con = sup(cam, 0x80000002)
    val gai = sup(cam, 0x80000200)
    return Controls(
      key = camKey() ?: "-",
      // Exposure mode 1 is manual; an unreadable mode counts as auto.
      aeAuto = if (ae) (tryGet { cam.getExposureMode() != 1 } ?: true) else null,
      // Only when the absolute exposure range could be read.
      exposure = if (absAvail) tryGet { cam.getExposure() }?.takeIf { it >= 0 } else null,
      awb = if (wbA) tryGet { cam.getAutoWhiteBlance() } else null,
      wb = if (wbV) tryGet { cam.getWhiteBlance() } else null,
      af = if (afA) tryGet { cam.getAutoFocus() } else null,
      focus = if (afV) tryGet { cam.getFocus() } else null,
      brightness = if (bri) tryGet { cam.getBrightness() } else null,
      contrast = if (con) tryGet { cam.getContrast() } else null,
      gain = if (gai) tryGet { cam.getGain() } else null,
      lowLight = prefs.getBoolean(pk("lowlight"), false),
    )
  }

  private fun publishControls() {
    val cam = camera ?: return
    listener.onControls(readControls(cam))
  }

  /** First frames after open: re-apply saved settings. */
  private fun onFirstFrames() {
    val cam = camera ?: return
    // Clearing happens before the loop, so the loop then finds nothing to apply.
    if (savedApplyStalls >= 2) {
      // Two stalls right after applying the saved settings: drop them.
      clearSaved(); savedApplyStalls = 0
      listener.onSettingReverted("saved settings")
    }
    var applied = false
    // The order is fixed, and each auto-mode flag comes before its manual value.
    for (op in listOf("ae", "exposure", "awb", "wb", "af", "focus", "brightness", "contrast", "gain", "aeprio")) {
      val k = pk(op)
      if (!prefs.contains(k)) continue
      // A failing control is skipped but still marks the settings as applied, so the stall guard
      // is armed anyway.
      try { applyRaw(cam, op, prefs.all[k]) } catch (_: Throwable) {}
      applied = true
    }
    if (applied) appliedSavedAt = SystemClock.elapsedRealtime()
    publishControls()
  }

  private fun applyRaw(cam: UVCCamera, op: String, v: Any?) {
    when (op) {
      "ae" -> {
        // Auto tries exposure mode 8 first and falls back to mode 2; manual is mode 1.
        if (v as Boolean) {
          if (cam.setExposureMode(8) != 0) cam.setExposureMode(2)
        } else {
          cam.setExposureMode(1)
        }
      }
      "exposure" -> cam.setExposure(v as Int)
      "awb" -> cam.setAutoWhiteBlance(v as Boolean)
      "wb" -> cam.setWhiteBlance(v as Int)
      "af" -> cam.setAutoFocus(v as Boolean)
      "focus" -> cam.setFocus(v as Int)
      "brightness" -> cam.setBrightness(v as Int)
      "contrast" -> cam.setContrast(v as Int)
      "gain" -> cam.setGain(v as Int)
      "aeprio" -> cam.setExposurePriority(v as Int)  // 0 = constant frame rate, 1 = frame rate may vary
      else -> Unit
    }
  }

  /** SafeWrite + persist + re-apply. Int values are clamped to 0..100. */
  fun setControl(name: String, value: Any): Boolean = h.post {
    val cam = camera ?: return@post
    // Never write onto a stream that is not actually up.
    if (state != State.STREAMING) return@post
    // Ints are clamped, so 150 becomes 100 and -5 becomes 0. Booleans pass through unchanged.
    val v = if (value is Int) value.coerceIn(0, 100) else value
    val key = pk(name)
    // pendingOld is the previously stored value, or null if there was none, so a revert restores
    // exactly that. Only the latest write is tracked.
    pendingOld = prefs.all[key]; pendingKey = key; pendingAt = SystemClock.elapsedRealtime()
    pendingAutoOld = mapOf("wb" to "awb", "exposure" to "ae", "focus" to "af")[name]?.let { pk(it) to prefs.all[pk(it)] }
    // A manual value needs the matching auto mode switched off first.
    try {
      when (name) {
        "wb" -> { applyRaw(cam, "awb", false); prefs.edit().putBoolean(pk("awb"), false).apply() }
        "exposure" -> { applyRaw(cam, "ae", false); prefs.edit().putBoolean(pk("ae"), false).apply() }
        "focus" -> { applyRaw(cam, "af", false); prefs.edit().putBoolean(pk("af"), false).apply() }
      }
      applyRaw(cam, name, v)
    } catch (t: Throwable) {
      // A write the camera refused is not saved; republishing shows the value it kept.
      lastError = "set $name: ${t.message?.take(80)}"; publishControls(); return@post
    }
    val ed = prefs.edit()
    when (v) {
      is Boolean -> ed.putBoolean(key, v)
      is Int -> ed.putInt(key, v)
    }
    ed.apply()
    // Int changes are not republished here.
    if (value is Boolean) publishControls()  // mode toggles are republished at once
  }

  /** Clear saved settings (this device) and return the camera to neutral. */
  fun resetControls(): Boolean = h.post {
    val cam = camera ?: return@post
    // Each reset is isolated, so one unsupported control does not stop the others.
    clearSaved()
    fun run(v: () -> Unit) { try { v() } catch (_: Throwable) {} }
    run { cam.updateCameraParams() }
    run { cam.updateExposureRange() }
    run { cam.resetExposure() }
    run { if (cam.setExposureMode(8) != 0) cam.setExposureMode(2) }
    run { cam.resetWhiteBlance() }; run { cam.setAutoWhiteBlance(true) }
    run { cam.resetFocus() }; run { cam.setAutoFocus(true) }
    run { cam.resetBrightness() }; run { cam.resetContrast() }; run { cam.resetGain() }
    run { cam.setExposurePriority(0) }
    publishControls()
  }

  /**
   * App-level low-light preset: auto exposure, raised gain and brightness, and
   * an exposure priority that lets the frame rate vary. Prior values are
   * remembered so leaving low light restores them.
   */
  fun setLowLight(on: Boolean): Boolean = h.post {
    val cam = camera ?: return@post
    if (state != State.STREAMING) return@post
    fun tryRun(v: () -> Unit) { try { v() } catch (_: Throwable) {} }
    val ops = listOf("ae", "gain", "brightness", "aeprio")  // gain before brightness
    if (on) {
      // Entering twice is a no-op, so the ll_prev_ values are never overwritten with the preset's
      // own values.
      if (prefs.getBoolean(pk("lowlight"), false)) return@post
      val ed = prefs.edit()
      ops.forEach { op ->
        val v = prefs.all[pk(op)]
        // Previous values are encoded as "-" for none, "b" plus a Boolean, or "i" plus an Int. For
        // example, gain 40 becomes "i40" and ae true becomes "btrue".
        if (v == null) ed.putString(pk("ll_prev_$op"), "-")
        else when (v) {
          is Boolean -> ed.putString(pk("ll_prev_$op"), "b$v")
          is Int -> ed.putString(pk("ll_prev_$op"), "i$v")
          else -> {}
        }
      }
      ed.putBoolean(pk("lowlight"), true).apply()
      // Read from hardware here (NOT from stale SharedPreferences) so the
      // preset works even right after opening, before any onControls() cycle.
      val live = readControls(cam)
      if (live.aeAuto != null) { tryRun {
        applyRaw(cam, "ae", true)
        prefs.edit().putBoolean(pk("ae"), true).apply()
      } }
      // The preset only raises values: a gain of 50 becomes 85, and a gain of 90 stays 90.
      // Brightness works the same way with a floor of 68.
      if (live.gain != null) { val t = maxOf(live.gain, 85); tryRun { applyRaw(cam, "gain", t)
        prefs.edit().putInt(pk("gain"), t).apply() } }
      if (live.brightness != null) { val t = maxOf(live.brightness, 68); tryRun { applyRaw(cam, "brightness", t)
        prefs.edit().putInt(pk("brightness"), t).apply() } }
      run aeprio@{
        try {
          // A nonzero return is treated as a refusal, so aeprio is neither stored nor checked
          // later.
          if (cam.setExposurePriority(1) != 0) return@aeprio
        } catch (_: Throwable) { return@aeprio }
        prefs.edit().putInt(pk("aeprio"), 1).apply()
        // If the frame rate has dropped to 12 fps or less, go back to a
        // constant frame rate.
        h.postDelayed({
          // The identity check keeps this delayed check from touching a camera that was reopened
          // during the 2.5 s.
          if (camera === cam) {
            val f = fps
            // The 0.1 floor excludes the 0 that closeCamera() writes, so a closed stream does not
            // count as a slow one.
            if (f >= 0.1f && f <= 12f) {
              try { cam.setExposurePriority(0); prefs.edit().putInt(pk("aeprio"), 0).apply() } catch (_: Throwable) {}
            }
          }
        }, 2500)
      }
      // The preset is not reverted key by key. Clearing pendingKey routes a following stall to the
      // saved-settings guard armed below, which counts it and reopens with neutral settings.
      pendingKey = null
      appliedSavedAt = SystemClock.elapsedRealtime()  // settle-guard the new writes
    } else {
      if (!prefs.getBoolean(pk("lowlight"), false)) return@post
      val ed = prefs.edit()
      ops.forEach { op ->
        val p = prefs.getString(pk("ll_prev_$op"), "-") ?: "-"
        if (p == "-") ed.remove(pk(op))
        else {
          val t = p[0]; val rest = p.substring(1)
          // Any tag other than 'b' is parsed as an Int.
          when (t) { 'b' -> ed.putBoolean(pk(op), rest.toBoolean()); else -> ed.putInt(pk(op), rest.toInt()) }
        }
        ed.remove(pk("ll_prev_$op"))
      }
      ed.putBoolean(pk("lowlight"), false).apply()
      // Exposure mode last.
      tryRun { cam.updateCameraParams() }
      // A control with no stored value goes back to the device default rather than keeping the
      // preset value.
      tryRun { if (prefs.contains(pk("gain"))) applyRaw(cam, "gain", prefs.getInt(pk("gain"), 0)) else cam.resetGain() }
      tryRun { if (prefs.contains(pk("brightness"))) applyRaw(cam, "brightness", prefs.getInt(pk("brightness"), 0)) else cam.resetBrightness() }
      tryRun { applyRaw(cam, "aeprio", if (prefs.contains(pk("aeprio"))) prefs.getInt(pk("aeprio"), 0) else 0) }
      // With no stored ae value, the exposure mode stays as the preset left it.
      tryRun { if (prefs.contains(pk("ae"))) applyRaw(cam, "ae", prefs.getBoolean(pk("ae"), true)) }
    }
    publishControls()
  }

  private fun clearSaved() {
    // The trailing "|" keeps the prefix from matching keys of a different camera key that merely
    // starts with the same text. The low-light state and ll_prev_ values are removed too.
    val p = "${camKey()}|"
    val ed = prefs.edit()
    prefs.all.keys.filter { it.startsWith(p) }.forEach { ed.remove(it) }
    ed.apply()
  }

  /** SafeWrite: a stall within the guard window after a write => revert. */
  private fun onStallDuringSettings() {
    val now = SystemClock.elapsedRealtime()
    val k = pendingKey
    // The window is GUARD_MS + 2000 = 5000 ms because the watchdog only reports a stall after 2 s
    // without frames. For example, if a write lands at t=0 and frames stop at t=2.9 s, the stall
    // is seen near t=4.9 s and the write is still reverted.
    if (k != null && now - pendingAt < GUARD_MS + 2000) {
      // Restore the previous stored value, and the auto flag the write turned off, so the setting
      // never re-applies.
      val ed = prefs.edit()
      val old = pendingOld
      if (old == null) ed.remove(k) else when (old) {
        is Boolean -> ed.putBoolean(k, old)
        is Int -> ed.putInt(k, old)
      }
      pendingAutoOld?.let { (ak, ao) -> if (ao is Boolean) ed.putBoolean(ak, ao) else ed.remove(ak) }
      ed.apply()
      pendingKey = null
      // Reports the short setting name, for example "gain" for a key ending in "|gain".
      listener.onSettingReverted(k.substringAfterLast('|'))
      resetOnOpen = true  // pick neutral settings on the next open
    } else if (appliedSavedAt != 0L && now - appliedSavedAt < GUARD_MS + 2000) {
      // The stall followed applying the *saved* manual controls.
      savedApplyStalls++
      resetOnOpen = true   // ... and pick up neutral settings on the way back
    }
    // Cleared on every stall, so one apply of the saved settings is charged at most one stall.
    // savedApplyStalls keeps counting across reopens until onFirstFrames() clears the saved
    // settings at 2.
    appliedSavedAt = 0L
  }

  fun release() {
    stop()
    // Posted after stop()'s tasks, so the thread quits only once they have run.
    h.post { thread.quitSafely() }
  }

  data class CamInfo(val deviceName: String, val label: String, val key: String)
}
