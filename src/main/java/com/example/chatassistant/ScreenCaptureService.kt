package com.example.chatassistant

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import R.DispatchTask
import app.chat.glue.CapturePermissionTask
import app.chat.glue.ChannelNotifyTask
import app.chat.glue.ProjectionStopCallback
import io.flutter.embedding.engine.FlutterEngineCache
import java.io.ByteArrayOutputStream

/**
 * Foreground service that owns the screen capture: the MediaProjection granted through
 * MainActivity, a VirtualDisplay mirroring the screen into an ImageReader, and the CAPTURE action
 * that turns the latest frame into a base64 JPEG broadcast to FloatingService.
 */
class ScreenCaptureService : Service() {
    companion object {
        /** The grant from the capture consent screen; cleared when the projection stops. */
        @JvmField var resultCode = 0
        @JvmField var projectionData: Intent? = null
        @JvmField var projectionReady = false

        /** A missing frame is tried again this many times, 100 ms apart. */
        const val MAX_RETRIES = 5
    }

    @JvmField var virtualDisplay: VirtualDisplay? = null
    @JvmField var imageReader: ImageReader? = null
    val handler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("capture_channel", "截图服务", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, "capture_channel")
            .setContentTitle("嘴甜AI")
            .setContentText("截图服务运行中")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .build()
        try {
            // The media-projection type is refused until the user has granted the capture.
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } catch (e: Exception) {
            Log.e("ScreenCaptureService", "startForeground: ${e.message}")
        }
        if (!projectionReady && projectionData != null) setUpProjection()
        if (intent?.action == "CAPTURE") captureFrame(0)
        return START_NOT_STICKY
    }

    private fun setUpProjection() {
        val manager = getSystemService(MediaProjectionManager::class.java)
        val projection = manager.getMediaProjection(resultCode, projectionData!!) ?: return
        projection.registerCallback(ProjectionStopCallback(this), handler)
        val metrics = resources.displayMetrics
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        imageReader = reader
        virtualDisplay = projection.createVirtualDisplay(
            "screen_capture", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler
        )
        projectionReady = true
        FlutterEngineCache.getInstance().get("main_engine")?.let { handler.post(CapturePermissionTask(it, 1)) }
    }

    /** Broadcasts the latest frame; with none yet, tries again through ChannelNotifyTask. */
    fun captureFrame(attempt: Int) {
        val reader = imageReader
        if (!projectionReady || reader == null) {
            sendError("请先授予录屏权限")
            return
        }
        val image = reader.acquireLatestImage()
        if (image == null) {
            if (attempt < MAX_RETRIES) handler.postDelayed(ChannelNotifyTask(this, attempt, 0), 100L)
            else sendError("截图失败：未获取到屏幕画面")
            return
        }
        try {
            // Rows may be padded past the width: the bitmap takes the padding, then is cropped.
            val plane = image.planes[0]
            val rowPadding = plane.rowStride - plane.pixelStride * image.width
            val padded = Bitmap.createBitmap(image.width + rowPadding / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
            padded.copyPixelsFromBuffer(plane.buffer)
            val bitmap = Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            val intent = Intent("com.example.chatassistant.SCREENSHOT_SUCCESS")
            intent.putExtra("base64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        } catch (e: Exception) {
            sendError("截图失败: ${e.message}")
        } finally {
            image.close()
        }
    }

    private fun sendError(message: String) {
        val intent = Intent("com.example.chatassistant.SCREENSHOT_ERROR").putExtra("error", message)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /** Tells Dart that the capture permission is gone. */
    fun notifyEngineFailed() {
        FlutterEngineCache.getInstance().get("main_engine")?.let { handler.post(CapturePermissionTask(it, 0)) }
    }

    fun showStatus(message: String) {
        handler.post(DispatchTask(5, this, message))
    }
}
