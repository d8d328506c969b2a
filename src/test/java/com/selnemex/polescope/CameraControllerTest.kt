package com.selnemex.polescope

import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import com.selnemex.polescope.CameraController.State
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class CameraControllerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val usb = app.getSystemService(UsbManager::class.java)
  private val lines = ArrayList<String>()
  private lateinit var activity: ActivityController<MainActivity>
  private val cam get() = activity.get().camera

  private fun device(bus: String, serial: String? = "SN$bus", cls: Int = 14, maker: String? = "Acme",
    product: String? = "Pole Cam", vid: Int = 0x1234, pid: Int = 0x5678): UsbDevice =
    UsbDevice.Builder("/dev/bus/usb/001/$bus", vid, pid, cls, 0, 0, maker, product, "1.0", emptyArray(),
      serial, false, false, false, false, false)
      .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = serial })

  private fun plug(d: UsbDevice, permitted: Boolean = true) = shadowOf(usb).addOrUpdateUsbDevice(d, permitted)

  /** Starts the app as Android would, with a display surface for its preview. */
  private fun launch(intent: Intent? = null): MainActivity {
    activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val a = activity.get()
    a.status.text.toString().takeIf { it.isNotEmpty() }?.let { lines += it }
    a.status.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable) { lines += s.toString() }
    })
    a.preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
    return a
  }

  /** Runs the clock in small steps, letting the worker and camera threads keep up. */
  private fun run(ms: Long, step: Long = 11) = repeat((ms / step).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(step, MILLISECONDS)
    repeat(2) {
      ShadowLooper.getAllLoopers().filter { it.thread.isAlive }.forEach { runCatching { shadowOf(it).idle() } }
    }
  }

  @Test fun stream() {
    plug(device("004"))
    launch()
    run(3000)
    println(lines.joinToString("\n"))
    println("${cam.width}x${cam.height} ${cam.formatName} ${cam.totalFrames} ${cam.fps} ${cam.vidPid} ${cam.deviceName} ${cam.productName} ${cam.supportedSizes}")
  }
}
