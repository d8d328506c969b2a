/*
 * Lays out a status line above a preview that takes the remaining height and connects both to one
 * CameraController. State reports become the status text. The preview's SurfaceTexture is handed
 * over when it appears and withdrawn when it goes. Any USB device carried by the starting intent
 * or a later one is passed on.
 */
package com.selnemex.polescope

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.TextureView
import android.widget.LinearLayout
import android.widget.TextView
import java.nio.ByteBuffer

/** The camera preview under one state line; CameraController does all the work. */
class MainActivity : Activity() {
  lateinit var camera: CameraController
  lateinit var preview: TextureView
  lateinit var status: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    status = TextView(this)
    preview = TextureView(this)
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(status)
      addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    })
    camera = CameraController(this, object : CameraController.Listener {
      // Reports may arrive off the main thread, hence runOnUiThread; trim drops the space left by
      // an empty detail, so STREAMING with "" shows "STREAMING".
      override fun onState(state: CameraController.State, detail: String) =
        runOnUiThread { status.text = "$state $detail".trim() }
      override fun onFrame(frame: ByteBuffer, width: Int, height: Int) {}
      override fun onPreviewSize(width: Int, height: Int) {}
    })
    preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
      override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) = camera.setSurface(st)
      override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {}
      // Returning true lets the TextureView release the SurfaceTexture itself once the controller
      // has let go of it.
      override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { camera.setSurface(null); return true }
      override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
    }
    camera.start()
    // getParcelableExtra gives null when the intent carries no device, as a plain launch does.
    onDevice(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    onDevice(intent)
  }

  @Suppress("DEPRECATION")
  private fun onDevice(i: Intent) = camera.onDeviceIntent(i.getParcelableExtra(UsbManager.EXTRA_DEVICE))

  override fun onDestroy() {
    camera.release()
    super.onDestroy()
  }
}
