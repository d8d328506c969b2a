/*
 * Robolectric tests that drive CameraController, either through the real MainActivity or through
 * controllers of their own, against the stub USB and UVC classes. Fake UsbDevices are added to or
 * removed from the shadow UsbManager, and USB broadcasts are sent by hand. The shared clock is
 * advanced in 11 ms steps so that the stub camera's frame thread, the worker and the main looper
 * all make progress. Each test then checks states, counters, saved preferences or the status lines
 * shown. After every test, all controllers made are released and the activity is destroyed.
 */
package com.selnemex.polescope

import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import com.selnemex.polescope.CameraController.Controls
import com.selnemex.polescope.CameraController.State
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class CameraControllerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val usb = app.getSystemService(UsbManager::class.java)!!
  /**
   * Read back to see what a controller saved: keys are a camera's settings key plus "|" and a
   * setting name, or "preferred".
   */
  private val prefs = app.getSharedPreferences("polescope_cams", 0)
  private val lines = ArrayList<String>()  // the state lines the screen showed
  /**
   * Controllers built by controller(); tearDown releases each one.
   */
  private val started = ArrayList<CameraController>()
  /**
   * Vendor 0x1234 and product 0x5678 in hex, then the serial, which device() makes "SN" plus its
   * bus string.
   */
  private val key = "1234:5678:SN004"  // settings key of device("004")
  private lateinit var activity: ActivityController<MainActivity>
  /**
   * Read anew on each use, so after a relaunch it names the new activity's controller.
   */
  private val cam get() = activity.get().camera

  /** Records what a controller reports. */
  private class Recorder : CameraController.Listener {
    val states = ArrayList<String>()
    val controls = ArrayList<Controls>()
    val reverted = ArrayList<String>()
    override fun onState(state: State, detail: String) { states += "$state $detail".trim() }
    override fun onFrame(frame: ByteBuffer, width: Int, height: Int) {}
    override fun onPreviewSize(width: Int, height: Int) {}
    override fun onControls(c: Controls) { controls += c }
    override fun onSettingReverted(what: String) { reverted += what }
  }

  /**
   * Class 14 is the USB video class and 3 is HID, so a cls = 3 device is the keyboard a scan
   * passes over; device("004") is /dev/bus/usb/001/004 with serial SN004, which the serial reader
   * also returns.
   */
  private fun device(bus: String, serial: String? = "SN$bus", cls: Int = 14, maker: String? = "Acme",
    product: String? = "Pole Cam", pid: Int = 0x5678, name: String = "/dev/bus/usb/001/$bus"): UsbDevice =
    UsbDevice.Builder(name, 0x1234, pid, cls, 0, 0, maker, product, "1.0", emptyArray(),
      serial, false, false, false, false, false)
      .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = serial })

  /**
   * Only adds devices to the shadow's list, with the given permission; no attach broadcast goes
   * out, so a controller finds them by scanning unless the test also calls send.
   */
  private fun plug(vararg ds: UsbDevice, permitted: Boolean = true) =
    ds.forEach { shadowOf(usb).addOrUpdateUsbDevice(it, permitted) }

  /** Broadcasts as Android does on attach, detach or a permission answer. */
  private fun send(action: String, d: UsbDevice, granted: Boolean = false) = app.sendBroadcast(
    Intent(action).putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))

  private fun unplug(d: UsbDevice) {
    // The device leaves the list before the detach broadcast, so receivers already see it gone.
    shadowOf(usb).removeUsbDevice(d)
    send(UsbManager.ACTION_USB_DEVICE_DETACHED, d)
  }

  /**
   * The intent Android starts the activity with, or delivers to onNewIntent, when a device is
   * attached.
   */
  private fun attachIntent(d: UsbDevice) =
    Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d)

  private fun show(s: String) { lines += s; println("screen: $s") }

  /** Starts the app as Android does, with a display surface for its preview. */
  private fun launch(intent: Intent? = null): MainActivity {
    activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val a = activity.get()
    // Text set during setup(), before the watcher below exists, would otherwise be missed; an
    // empty status is not recorded.
    a.status.text.toString().takeIf { it.isNotEmpty() }?.let(::show)
    a.status.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable) = show(s.toString())
    })
    // Robolectric provides no real surface, so the test reports one to the preview's listener,
    // which hands it to the controller.
    a.preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
    return a
  }

  /** A controller of the test's own, joined as MainActivity joins its one. */
  private fun controller(rec: Recorder, role: String = "main", avoid: (() -> String?)? = null) =
    CameraController(app, rec, role).also { started += it; it.avoid = avoid; it.start(); it.setSurface(SurfaceTexture(0)) }

  /** Runs the clock in small steps, letting the worker and camera threads keep up. */
  private fun run(ms: Long, step: Long = 11) = repeat((ms / step).toInt()) {
    // Only whole steps run: run(100) covers 9 × 11 = 99 ms and run(50) covers 44 ms.
    shadowOf(Looper.getMainLooper()).idleFor(step, MILLISECONDS)
    // Two passes, so work that one looper posts to another already idled in the first pass still
    // runs in this step; runCatching keeps one failing looper from stopping the rest.
    repeat(2) {
      ShadowLooper.getAllLoopers().filter { it.thread.isAlive }.forEach { runCatching { shadowOf(it).idle() } }
    }
  }

  private fun runUntil(what: String, ms: Long = 5000, done: () -> Boolean) {
    // Robolectric clock time, which only run advances: the default 5000 ms allows about 455 rounds
    // of 11 ms.
    val end = SystemClock.uptimeMillis() + ms
    while (!done()) { assertTrue("timed out: $what", SystemClock.uptimeMillis() < end); run(11) }
  }

  /**
   * The 99 ms run comes first, so even when the state already reads STREAMING, work queued by a
   * request just made runs before the wait can end.
   */
  private fun streaming(c: CameraController = cam) { run(100); runUntil("streaming") { c.state == State.STREAMING } }

  @After fun tearDown() {
    started.forEach { it.release() }
    // Tests that destroyed the activity themselves skip this; the final run lets work posted by
    // the releases finish.
    if (::activity.isInitialized && !activity.get().isDestroyed) activity.destroy()
    run(50)
  }

  @Test fun stream() {
    plug(device("003", cls = 3), device("004"))  // a keyboard beside the camera
    launch()
    // At the stub's 33 ms frame spacing (1000 / 30), about 3 s gives at most about 90 frames, so
    // more than 80 leaves roughly 0.3 s for opening.
    run(3000)
    assertTrue(lines[0].startsWith("OPENING"))  // on connect or on the surface, whichever comes last
    assertEquals(listOf("OPENING waiting for first frame", "STREAMING"), lines.drop(1))
    val size = "${cam.width}x${cam.height} ${cam.formatName}".also { println("preview: $it") }
    // The largest of the stub's three sizes is expected.
    assertEquals("1280x720 MJPEG", size)
    assertEquals(30f, cam.fps, 1f)
    assertTrue(cam.totalFrames > 80)
    assertEquals("1234:5678 /dev/bus/usb/001/004 Pole Cam 1280x720 640x480 320x240",
      "${cam.vidPid} ${cam.deviceName} ${cam.productName} ${cam.supportedSizes}")
  }

  @Test fun noCamera() {
    plug(device("003", cls = 3))
    launch()
    run(1000)
    // distinct() lets NO_CAMERA repeat but allows no other line: the keyboard is never opened.
    assertEquals(listOf("NO_CAMERA"), lines.distinct())
    assertNull(cam.currentDeviceName)
  }

  @Test fun permission() {
    val a = device("004")
    plug(a, permitted = false)
    launch()
    run(500)
    assertEquals(State.ASKING_PERMISSION, cam.state)
    // The action is the package name plus .USB_PERMISSION, the one the stub USBMonitor listens
    // for.
    send("com.selnemex.polescope.USB_PERMISSION", a, granted = false)
    run(500)
    assertEquals(State.PERMISSION_DENIED, cam.state)
    cam.retryPermission()
    // Granted on the shadow before the answer arrives, so hasPermission agrees with the answer.
    usb.grantPermission(a)
    send("com.selnemex.polescope.USB_PERMISSION", a, granted = true)
    streaming()
  }

  @Test fun attachIntent() {
    val (a, b) = device("004") to device("005")
    plug(a, b)
    val other = usb.deviceList.values.last()  // not the one a scan picks
    launch(attachIntent(other))
    streaming()
    assertEquals(other.deviceName, cam.currentDeviceName)
    val first = if (other == a) b else a
    activity.newIntent(attachIntent(first))  // a camera is connected: nothing changes
    run(200)
    unplug(other)
    run(100)
    // Losing the open camera leaves the controller unplugged rather than switching to the other
    // camera still present.
    assertEquals(State.UNPLUGGED, cam.state)
    assertEquals(1, cam.detachCount)
    assertNull(cam.currentDeviceName)
    // With no camera connected now, this attach intent is acted on.
    activity.newIntent(attachIntent(first))
    streaming()
    assertEquals(first.deviceName, cam.currentDeviceName)
  }

  @Test fun hotPlug() {
    val (a, b) = device("004") to device("005")
    plug(a)
    launch()
    streaming()
    plug(b); send(UsbManager.ACTION_USB_DEVICE_ATTACHED, b)  // never interrupts the open camera
    run(600)
    unplug(b)
    run(100)
    assertEquals(a.deviceName, cam.currentDeviceName)
    // Detaching b, which was never opened, is not counted.
    assertEquals(0, cam.detachCount)
    unplug(a)
    run(100)
    assertEquals(State.UNPLUGGED, cam.state)
    assertEquals(1, cam.detachCount)
    plug(a); send(UsbManager.ACTION_USB_DEVICE_ATTACHED, a)
    // 385 ms after the attach the controller is still waiting; the reopen comes later, as
    // RECONNECTING connect.
    run(390)
    assertEquals(State.UNPLUGGED, cam.state)
    streaming()
    assertTrue("RECONNECTING connect" in lines)
    assertEquals(1, cam.reconnectCount)
  }

  @Test fun stall() {
    val (a, b) = device("004") to device("005")
    plug(a, b)
    launch(attachIntent(a))
    streaming()
    shadowOf(usb).removeUsbDevice(a)  // frames stop, no detach
    val t = SystemClock.uptimeMillis()
    runUntil("stall") { cam.stallCount == 1 }
    // The stub stops frames once its device leaves the list; the stall must be noticed 2 to 2.6 s
    // later.
    assertTrue(SystemClock.uptimeMillis() - t in 2000..2600)
    assertEquals("no frame for 2 s (stall #1)", cam.lastError)
    assertEquals("RECONNECTING stall", lines.last())
    run(330)
    assertEquals(State.ERROR, cam.state)  // reopened, but the camera is away
    run(3000)
    assertEquals(3, cam.openFailCount)  // retried every 1.5 s
    plug(a)
    streaming()
    // After the first stall the camera reopens at full size; after the second, at 640x480.
    assertEquals(1280, cam.width)
    shadowOf(usb).removeUsbDevice(a)
    runUntil("second stall") { cam.stallCount == 2 }
    plug(a)
    streaming()
    assertEquals("640x480", "${cam.width}x${cam.height}")
    cam.selectCamera(b.deviceName)  // lifts the fallback
    run(500)
    assertEquals(1280, cam.width)
    // lowResOnly takes effect on the next open, which forceReopen brings about.
    cam.lowResOnly = true
    cam.forceReopen()
    run(500)
    assertEquals(640, cam.width)
  }

  @Test fun listCameras() {
    // The two like cameras differ only by the @bus/device suffix from their paths; the third, with
    // no serial or maker and a blank product, gets a fallback label, an upper-case hex product id
    // and a key with an empty serial.
    plug(device("003", cls = 3), device("004"), device("014", name = "/dev/bus/usb/002/004"),
      device("006", null, maker = null, product = " ", pid = 0xabcd))
    launch()
    streaming()
    var seen: Pair<List<CameraController.CamInfo>, String?>? = null
    cam.listCameras { l, cur -> seen = l to cur }
    // The list comes back through the callback later, so the clock runs before seen is read.
    run(50)
    val (list, current) = seen!!
    assertEquals(listOf("Acme Pole Cam (1234:5678) @001/004", "Acme Pole Cam (1234:5678) @002/004", "USB camera (1234:ABCD)"),
      list.map { it.label }.sorted())
    assertEquals("1234:ABCD:", list.single { it.deviceName.endsWith("006") }.key)
    assertEquals(cam.currentDeviceName, current)
  }

  @Test fun selectCamera() {
    val (a, b) = device("004") to device("005")
    plug(a, b)
    // The shadow's device order decides which camera a scan opens first.
    val (first, other) = usb.deviceList.values.toList()
    launch()
    streaming()
    assertEquals(first.deviceName, cam.currentDeviceName)
    cam.selectCamera("/dev/bus/usb/009/009")  // unknown: nothing changes
    cam.selectCamera(first.deviceName)  // already open: nothing changes
    run(200)
    assertEquals("STREAMING", lines.last())
    cam.selectCamera(other.deviceName)
    streaming()
    assertEquals(other.deviceName, cam.currentDeviceName)
    // The chosen camera's key: its serial is SN plus the last three characters of its device name.
    assertEquals("1234:5678:SN" + other.deviceName.takeLast(3), prefs.getString("preferred", null))
    activity.destroy()
    launch()  // a later start prefers the chosen camera
    streaming()
    assertEquals(other.deviceName, cam.currentDeviceName)
  }

  @Test fun secondController() {
    val (a, b) = device("004") to device("005")
    plug(a, b)
    launch()
    streaming()
    // avoid gives the main controller's camera, which the second one passes over.
    val second = controller(Recorder(), "second") { cam.currentDeviceName }
    streaming(second)
    assertTrue(second.currentDeviceName !in setOf(null, cam.currentDeviceName))
    second.selectCamera(cam.currentDeviceName!!)  // an explicit choice ignores avoid
    run(500)
    assertEquals(cam.currentDeviceName, second.currentDeviceName)
    // A choice made through the second controller saved no preferred camera.
    assertFalse(prefs.contains("preferred"))
  }

  @Test fun surfaceAndReopen() {
    val a = device("004")
    plug(a)
    val act = launch()
    streaming()
    act.preview.surfaceTextureListener!!.onSurfaceTextureDestroyed(SurfaceTexture(0))
    run(100)
    val frames = cam.totalFrames
    run(500)
    assertEquals(frames, cam.totalFrames)  // closed
    act.preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
    run(500)
    assertTrue(cam.totalFrames > frames)
    cam.forceReopen()
    run(500)
    assertTrue("RECONNECTING manual" in lines)
    // A manual reopen counts as a reconnect.
    assertEquals(1, cam.reconnectCount)
    unplug(a)
    run(600)
    plug(a)  // no attach broadcast: only the rescan finds it
    cam.forceReopen()
    streaming()
  }

  @Test fun setControl() {
    plug(device("004"))
    val rec = Recorder()
    val c = controller(rec)
    c.setControl("gain", 50)  // not streaming yet: ignored
    streaming(c)
    // The write made before streaming left nothing saved.
    assertFalse(prefs.contains("$key|gain"))
    c.setControl("gain", 150)
    c.setControl("exposure", 20)  // a manual exposure turns auto exposure off
    c.setControl("awb", false)
    run(100)
    // 150 reads back as 100, the top of the stub camera's 0..100 range.
    assertEquals(100, prefs.getInt("$key|gain", 0))
    val last = rec.controls.last()
    assertEquals(listOf(false, 20, false, 100), listOf(last.aeAuto, last.exposure, last.awb, last.gain))
    shadowOf(usb).removeUsbDevice(usb.deviceList.values.single())  // the camera refuses writes
    c.setControl("contrast", 70)
    run(100)
    // A write the camera refused is not saved.
    assertFalse(prefs.contains("$key|contrast"))
  }

  @Test fun stallRevertsOnlyARecentWrite() {
    val a = device("004")
    plug(a)
    val rec = Recorder()
    val c = controller(rec)
    streaming(c)
    c.setControl("gain", 40)
    // Six seconds pass before the device goes, so this write is well outside the span in which a
    // stall undoes it.
    run(6000)
    shadowOf(usb).removeUsbDevice(a)
    runUntil("stall") { c.stallCount == 1 }
    assertEquals(emptyList<String>(), rec.reverted)  // 5 s after the write: kept
    plug(a)
    streaming(c)
    run(700)
    // Made just before the device goes, so the stall comes about 2 s after it, undoes it and
    // restores the saved 40.
    c.setControl("gain", 90)
    shadowOf(usb).removeUsbDevice(a)
    runUntil("stall") { c.stallCount == 2 }
    assertEquals(listOf("gain"), rec.reverted)
    assertEquals(40, prefs.getInt("$key|gain", 0))
    plug(a)
    streaming(c)
    run(700)
    c.setControl("wb", 20)  // turns auto white balance off
    shadowOf(usb).removeUsbDevice(a)
    runUntil("stall") { c.stallCount == 3 }
    plug(a)
    streaming(c)
    run(700)
    assertEquals(listOf("gain", "wb"), rec.reverted)
    assertEquals(true, rec.controls.last().awb)  // back to auto
  }

  @Test fun savedSettings() {
    val a = device("004")
    plug(a)
    prefs.edit().putInt("$key|gain", 70).apply()
    val rec = Recorder()
    val c = controller(rec)
    streaming(c)
    run(700)
    assertEquals(70, rec.controls.last().gain)
    repeat(2) {  // two stalls right after applying them
      shadowOf(usb).removeUsbDevice(a)
      runUntil("stall") { c.stallCount == it + 1 }
      plug(a)
      streaming(c)
      run(700)
    }
    assertEquals(listOf("saved settings"), rec.reverted)
    // The two stalls drop the saved settings as a whole, and gain falls back to the stub's default
    // of 30.
    assertFalse(prefs.contains("$key|gain"))
    assertEquals(30, rec.controls.last().gain)
  }

  @Test fun resetControls() {
    plug(device("004"))
    // Saved values for this camera and for SN005; only this camera's are cleared.
    prefs.edit().putInt("$key|gain", 70).putBoolean("$key|awb", false).putInt("1234:5678:SN005|gain", 60).apply()
    val rec = Recorder()
    val c = controller(rec)
    streaming(c)
    run(700)
    c.resetControls()
    run(100)
    assertEquals(setOf("1234:5678:SN005|gain"), prefs.all.keys)
    val n = rec.controls.last()
    assertEquals(listOf(true, 30, true, true, 50), listOf(n.aeAuto, n.gain, n.awb, n.af, n.brightness))
  }

  @Test fun lowLight() {
    plug(device("004"))
    prefs.edit().putInt("$key|brightness", 80).apply()
    val rec = Recorder()
    val c = controller(rec)
    streaming(c)
    run(700)
    c.setLowLight(true)
    c.setLowLight(true)  // changes nothing
    run(2600)  // 30 fps keeps the varying frame rate
    val on = rec.controls.last()
    assertEquals(listOf(true, 85, 80, true), listOf(on.aeAuto, on.gain, on.brightness, on.lowLight))
    assertEquals(1, prefs.getInt("$key|aeprio", 0))
    // With no gain saved beforehand, the remembered previous gain is "-", and turning low light
    // off removes the gain entry instead of writing one back.
    assertEquals("-", prefs.getString("$key|ll_prev_gain", null))
    c.setLowLight(false)
    run(100)
    val off = rec.controls.last()
    assertEquals(listOf(30, 80, false), listOf(off.gain, off.brightness, off.lowLight))
    assertFalse(prefs.contains("$key|gain"))
    c.setLowLight(true)
    // The stub schedules each frame 33 ms after the current clock and its looper only runs at each
    // step's end, so every 100 ms step delivers one frame.
    run(3000, step = 100)  // frames only every 100 ms: 10 fps
    assertEquals(0, prefs.getInt("$key|aeprio", 1))
  }

  @Test fun stopAndRelease() {
    val a = device("004")
    plug(a)
    launch()
    streaming()
    cam.stop()
    run(100)
    val frames = cam.totalFrames
    unplug(a)
    run(500)
    assertEquals(frames, cam.totalFrames)
    assertEquals(0, cam.detachCount)  // unregistered
    plug(a)
    // start finds the replugged camera by itself; no attach broadcast was sent.
    cam.start()
    runUntil("frames again") { cam.totalFrames > frames }
    activity.destroy()
    run(100)
    assertFalse(cam.forceReopen())  // the worker thread has ended
  }
}
