package com.example.chatassistant

import android.content.Intent
import android.provider.Settings
import app.chat.glue.ChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

/**
 * The Flutter activity: caches its engine for the services and serves the activity channel.
 * Permission requests keep their result in pendingResult until the system answers.
 */
class MainActivity : FlutterActivity() {
    var pendingResult: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        FlutterEngineCache.getInstance().put("main_engine", flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.example.chatassistant/main")
            .setMethodCallHandler(ChannelHandler(1, this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1001 -> pendingResult?.success(Settings.canDrawOverlays(this))
            1002 -> {
                val granted = resultCode == RESULT_OK && data != null
                if (granted) {
                    // The service sets up the projection from these, then tells Dart onReady.
                    ScreenCaptureService.resultCode = resultCode
                    ScreenCaptureService.projectionData = data
                    startForegroundService(Intent(this, ScreenCaptureService::class.java))
                }
                pendingResult?.success(granted)
            }
            else -> return
        }
        pendingResult = null
    }
}
