// Stand-in for the UVC library's camera device and its native driver (not served by any registry
// here): it draws nothing, streams blank YUV420SP frames at 30 fps while its USB device is
// attached, and holds each control as a value 0..100, refusing value writes once the device is gone.
package com.jiangdg.uvc

import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.jiangdg.usb.USBMonitor
import java.nio.ByteBuffer

fun interface IFrameCallback {
  fun onFrame(frame: ByteBuffer)
}

class Size(val width: Int, val height: Int)

class UVCCamera {
  private var block: USBMonitor.UsbControlBlock? = null
  private var size: Size? = null
  private var callback: IFrameCallback? = null
  private var thread: HandlerThread? = null

  val supportedSizeList = listOf(Size(1280, 720), Size(640, 480), Size(320, 240))

  // UVC exposure modes: 1 manual, 2 auto, 4 shutter priority, 8 aperture priority.
  private var exposureMode = 8
  private var autoWhiteBalance = true
  private var autoFocus = true
  private var exposurePriority = 0
  private val defaults = mapOf("exposure" to 50, "wb" to 50, "focus" to 50,
    "brightness" to 50, "contrast" to 50, "gain" to 30)
  private val values = HashMap(defaults)

  // Support bits: exposure mode and absolute exposure, focus and auto focus, and the processing
  // unit's (0x80000000) brightness, contrast, white balance, gain and auto white balance.
  private val supported = setOf(0x2L, 0x8L, 0x20L, 0x20000L,
    0x80000001L, 0x80000002L, 0x80000040L, 0x80000200L, 0x80001000L)

  /** The device is still plugged in and its connection open. */
  private fun usable(b: USBMonitor.UsbControlBlock) =
    !b.closed && b.manager.deviceList.containsKey(b.device.deviceName)

  fun open(ctrl: USBMonitor.UsbControlBlock) {
    check(usable(ctrl)) { "device not available" }
    block = ctrl
  }

  fun setPreviewSize(width: Int, height: Int, minFps: Int, maxFps: Int, frameFormat: Int, bandwidth: Float) {
    size = supportedSizeList.find { it.width == width && it.height == height }
      ?: throw IllegalArgumentException("unsupported size ${width}x$height")
  }

  fun setPreviewDisplay(surface: Surface?) {}  // nothing is drawn

  fun setFrameCallback(cb: IFrameCallback?, pixelFormat: Int) { callback = cb }

  fun startPreview() {
    val b = checkNotNull(block) { "not open" }
    val s = checkNotNull(size) { "no preview size" }
    val frame = ByteBuffer.allocateDirect(s.width * s.height * 3 / 2)
    val t = HandlerThread("UVCCamera").apply { start() }
    thread = t
    val h = Handler(t.looper)
    // The first frame comes one frame time after the start, as from a real camera.
    h.postDelayed(object : Runnable {
      override fun run() {
        // A device taken away ends the stream, as a stalled camera does.
        if (!usable(b)) return
        frame.clear()
        callback?.onFrame(frame)
        h.postDelayed(this, 1000L / 30)
      }
    }, 1000L / 30)
  }

  fun stopPreview() {
    thread?.quitSafely()
    thread = null
  }

  fun destroy() {
    stopPreview()
    block = null
  }

  fun checkSupportFlag(flag: Long): Boolean = flag in supported
  fun updateCameraParams() {}
  fun updateExposureRange(): Boolean = true

  fun setExposureMode(mode: Int): Int {
    if (mode !in listOf(1, 2, 4, 8)) return -1
    exposureMode = mode
    return 0
  }
  fun getExposureMode(): Int = exposureMode
  fun setExposurePriority(priority: Int): Int { exposurePriority = priority; return 0 }

  fun setAutoWhiteBlance(on: Boolean) { autoWhiteBalance = on }
  fun getAutoWhiteBlance(): Boolean = autoWhiteBalance
  fun setAutoFocus(on: Boolean) { autoFocus = on }
  fun getAutoFocus(): Boolean = autoFocus

  private fun set(name: String, v: Int) {
    check(block?.let(::usable) == true) { "device not available" }
    values[name] = v.coerceIn(0, 100)
  }
  private fun reset(name: String) { values[name] = defaults.getValue(name) }

  fun setExposure(v: Int) = set("exposure", v)
  fun getExposure(): Int = values.getValue("exposure")
  fun resetExposure() = reset("exposure")
  fun setWhiteBlance(v: Int) = set("wb", v)
  fun getWhiteBlance(): Int = values.getValue("wb")
  fun resetWhiteBlance() = reset("wb")
  fun setFocus(v: Int) = set("focus", v)
  fun getFocus(): Int = values.getValue("focus")
  fun resetFocus() = reset("focus")
  fun setBrightness(v: Int) = set("brightness", v)
  fun getBrightness(): Int = values.getValue("brightness")
  fun resetBrightness() = reset("brightness")
  fun setContrast(v: Int) = set("contrast", v)
  fun getContrast(): Int = values.getValue("contrast")
  fun resetContrast() = reset("contrast")
  fun setGain(v: Int) = set("gain", v)
  fun getGain(): Int = values.getValue("gain")
  fun resetGain() = reset("gain")
}
