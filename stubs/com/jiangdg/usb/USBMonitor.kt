// Replacement for the UVC library's USBMonitor (not served by any registry here): a small working
// version over Android's UsbManager with the members CameraController calls.
package com.jiangdg.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Handler

class USBMonitor(private val ctx: Context, private val listener: OnDeviceConnectListener) {

  interface OnDeviceConnectListener {
    fun onAttach(device: UsbDevice?)
    fun onDetach(device: UsbDevice?)
    fun onConnect(device: UsbDevice?, ctrlBlock: UsbControlBlock?, createNew: Boolean)
    fun onDisconnect(device: UsbDevice?, ctrlBlock: UsbControlBlock?)
    fun onCancel(device: UsbDevice?)
  }

  /** An open connection to one device. */
  class UsbControlBlock(val manager: UsbManager, val device: UsbDevice, private val connection: UsbDeviceConnection) {
    @Volatile var closed = false
      private set

    fun close() {
      closed = true
      connection.close()
    }
  }

  private val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
  private val permissionAction = "${ctx.packageName}.USB_PERMISSION"
  private val blocks = HashMap<String, UsbControlBlock>()  // open blocks by device name

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
      @Suppress("DEPRECATION")
      val dev = i.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
      when (i.action) {
        UsbManager.ACTION_USB_DEVICE_ATTACHED -> listener.onAttach(dev)
        UsbManager.ACTION_USB_DEVICE_DETACHED -> {
          synchronized(blocks) { blocks.remove(dev.deviceName) }?.let { it.close(); listener.onDisconnect(dev, it) }
          listener.onDetach(dev)
        }
        permissionAction ->
          if (i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) open(dev) else listener.onCancel(dev)
      }
    }
  }

  val deviceList: List<UsbDevice> get() = usb.deviceList.values.toList()

  fun register() {
    val f = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED)
    f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED); f.addAction(permissionAction)
    ctx.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED)
  }

  fun unregister() = ctx.unregisterReceiver(receiver)

  fun hasPermission(device: UsbDevice): Boolean = usb.hasPermission(device)

  /** Connects with permission held, else asks the user; either way the answer comes later, on the
   * main thread, as the permission answer does. */
  fun requestPermission(device: UsbDevice) {
    // Here onConnect runs on the main thread on both paths, unlike the library, which delivers it
    // from its own worker thread.
    if (hasPermission(device)) Handler(ctx.mainLooper).post { open(device) }
    else usb.requestPermission(device, PendingIntent.getBroadcast(ctx, 0,
      Intent(permissionAction).setPackage(ctx.packageName), PendingIntent.FLAG_MUTABLE))
  }

  private fun open(device: UsbDevice) {
    var createNew = false
    val block = synchronized(blocks) {
      blocks[device.deviceName]?.takeUnless { it.closed } ?: UsbControlBlock(usb, device,
        usb.openDevice(device) ?: return).also { blocks[device.deviceName] = it; createNew = true }
    }
    listener.onConnect(device, block, createNew)
  }

  /**
   * Closes and forgets every open block but leaves the broadcast receiver registered, so
   * unregister() must still be called; the library's destroy() unregisters as well.
   */
  fun destroy() = synchronized(blocks) { blocks.values.forEach { it.close() }; blocks.clear() }
}
