/*
 * Routes Flutter method-channel calls either to a FloatingService or to a MainActivity, chosen by
 * kind, and also serves as a key event reply. For service calls it saves settings to service.prefs
 * and posts UI work to service.mainHandler as runnables (ServiceActionRunnable, RepliesUpdateTask,
 * DispatchTask), then answers the caller at once, before that work has run. For activity calls it
 * checks overlay permission, starts services through intents with actions such as SHOW, HIDE or
 * CAPTURE, and reads system values. The permission and capture requests instead store the result
 * in activity.pendingResult and start an activity for result with request code 1001 or 1002, so
 * that call is answered later, outside this class.
 */
package app.chat.glue

import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.example.chatassistant.FloatingService
import com.example.chatassistant.MainActivity
import com.example.chatassistant.ScreenCaptureService

import R.DispatchTask
import update.RepliesUpdateTask

import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONException
import org.json.JSONObject

// kind 0 serves the floating service channel, any other kind the main activity channel.
class ChannelHandler(val kind: Int, val target: Any) : MethodChannel.MethodCallHandler, BasicMessageChannel.Reply<Any> {
    /**
     * The target is cast without a check, so a handler built with kind 0 must hold a
     * FloatingService and any other kind a MainActivity, or the first call throws
     * ClassCastException.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> {
                val service = target as FloatingService
                when (call.method) {
                    "setRole" -> {
                        // A missing or non-Int argument falls back to role 0; the value is kept
                        // both on the service and in prefs under "role_index".
                        service.roleIndex = (call.arguments as? Int) ?: 0
                        service.prefs.edit().putInt("role_index", service.roleIndex).apply()
                        result.success(null)
                    }
                    "setFloatingStyle" -> {
                        // A missing map or "symbol" key stores an empty string; the symbol is
                        // saved before action 0 is posted, so the runnable can read the new value
                        // from the service.
                        service.floatingSymbol = (call.arguments as? Map<*, *>)?.get("symbol")?.toString() ?: ""
                        service.prefs.edit().putString("floating_symbol", service.floatingSymbol).apply()
                        service.mainHandler.post(ServiceActionRunnable(service, 0))
                        result.success(null)
                    }
                    "showLoading" -> {
                        // The caller gets success as soon as action 4 is queued, not once it has
                        // run.
                        service.mainHandler.post(ServiceActionRunnable(service, 4))
                        result.success(null)
                    }
                    "showReplies" -> {
                        val map = call.arguments as? Map<*, *>
                        // Each reply is turned into a String in a new list sized to the input, for
                        // example [1, "ok"] becomes ["1", "ok"]; a missing or non-List "replies"
                        // passes null, and a non-Map "detectedContact" passes null too.
                        service.mainHandler.post(RepliesUpdateTask((map?.get("replies") as? List<*>)?.let {
                            it.mapTo(ArrayList<String>(it.size)) {
                                it.toString()
                            }
                        }, map?.get("detectedContact") as? Map<*, *>, service, 1))
                        result.success(null)
                    }
                    "showError" -> {
                        // A missing or non-String argument is replaced by a fixed default message.
                        service.mainHandler.post(DispatchTask(4, service, (call.arguments as? String) ?: "\u672a\u77e5\u9519\u8bef"))
                        result.success(null)
                    }
                    "clearHistory" -> {
                        // Only the in-memory tempList is emptied; nothing in prefs is touched.
                        service.tempList.clear()
                        result.success(null)
                    }
                    "setContinuousMode" -> {
                        // The argument turns the mode on or off (off unless it is a Boolean); either
                        // way the history is emptied.
                        service.prefs.edit().putBoolean("continuous_mode", (call.arguments as? Boolean) ?: false).apply()
                        service.tempList.clear()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                val activity = target as MainActivity
                when (call.method) {
                    "checkOverlayPermission" -> result.success(Settings.canDrawOverlays(activity))
                    "requestOverlayPermission" -> {
                        if (!Settings.canDrawOverlays(activity)) {
                            // The result is stored before the settings screen opens and is not
                            // answered here; the activity must answer it when request code 1001
                            // returns.
                            activity.pendingResult = result
                            activity.startActivityForResult(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:${activity.packageName}")), 1001)
                        } else {
                            result.success(true)
                        }
                    }
                    "showFloatingBall" -> {
                        // Permission is checked again here, so the service is started only when
                        // overlays are allowed; otherwise the caller gets NO_PERMISSION.
                        if (Settings.canDrawOverlays(activity)) {
                            // SHOW goes through startForegroundService, while HIDE below uses
                            // plain startService.
                            activity.startForegroundService(Intent(activity, FloatingService::class.java).apply {
                                action = "SHOW"
                            })
                            result.success(true)
                        } else {
                            result.error("NO_PERMISSION", "\u6ca1\u6709\u60ac\u6d6e\u7a97\u6743\u9650", null)
                        }
                    }
                    "hideFloatingBall" -> {
                        activity.startService(Intent(activity, FloatingService::class.java).apply {
                            action = "HIDE"
                        })
                        result.success(true)
                    }
                    "requestScreenCapture" -> {
                        // The stored result is answered only when request code 1002 returns to the
                        // activity.
                        activity.pendingResult = result
                        activity.startActivityForResult((activity.getSystemService("media_projection") as MediaProjectionManager).createScreenCaptureIntent(), 1002)
                    }
                    "takeScreenshot" -> {
                        // Success means only that the start was requested; it does not wait for
                        // the capture to finish.
                        activity.startService(Intent(activity, ScreenCaptureService::class.java).apply {
                            action = "CAPTURE"
                        })
                        result.success(true)
                    }
                    "checkScreenCapturePermission" -> {
                        // Reads a static flag on ScreenCaptureService, so no service instance has
                        // to be running.
                        result.success(ScreenCaptureService.projectionReady)
                    }
                    "openExternalUrl" -> {
                        // A non-String argument becomes "", so it and a blank value such as "  "
                        // both end in INVALID_URL.
                        val url = (call.arguments as? String) ?: ""
                        if (url.isBlank()) {
                            result.error("INVALID_URL", "\u94fe\u63a5\u4e3a\u7a7a", null)
                        } else {
                            // startActivity throws when no app can handle the URI; the catch turns
                            // that into OPEN_URL_FAILED with the exception message as details.
                            try {
                                activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                })
                                result.success(true)
                            } catch(e: Exception) {
                                result.error("OPEN_URL_FAILED", "\u65e0\u6cd5\u6253\u5f00\u94fe\u63a5", e.message)
                            }
                        }
                    }
                    "getAndroidSystemId" -> {
                        // A null android_id is reported as an empty string.
                        result.success(Settings.Secure.getString(activity.contentResolver, "android_id") ?: "")
                    }
                    "getAppVersion" -> {
                        try {
                            // API 33 and up use the PackageInfoFlags overload; older levels use
                            // the int-flags overload.
                            val pkgInfo = if (Build.VERSION.SDK_INT >= 33) {
                                activity.packageManager.getPackageInfo(activity.packageName, PackageManager.PackageInfoFlags.of(0))
                            } else {
                                activity.packageManager.getPackageInfo(activity.packageName, 0)
                            }
                            // A null versionName is reported as an empty string.
                            result.success(pkgInfo.versionName ?: "")
                        } catch(e: Exception) {
                            result.error("VERSION_ERROR", "\u65e0\u6cd5\u83b7\u53d6\u7248\u672c\u53f7", e.message)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    // Reads the framework's key event answer and passes the handled flag to the wrapped response handler.
    override fun reply(msg: Any?) {
        // Stays false when msg is null or when the "handled" key cannot be read.
        var handled = false
        if (msg != null) {
            try {
                handled = (msg as JSONObject).getBoolean("handled")
            } catch(e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((target as ChannelHandler).target as KeyEventChannel.EventResponseHandler).onFrameworkResponse(handled)
    }
}
