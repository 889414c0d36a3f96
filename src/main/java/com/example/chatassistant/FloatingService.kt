/*
 * Runs a foreground service that shows a draggable overlay ball and, on a tap, starts
 * ScreenCaptureService and opens a centered reply panel that later shows the result or paged reply
 * suggestions. Screenshot outcomes come back through a local broadcast receiver, and the Flutter
 * side talks to it over the "com.example.chatassistant/floating" method channel. Both the receiver
 * and the channel handler are given this service. The views, flags and lists they share are public
 * or @JvmField fields. onCreate must run first, because it loads prefs, screenWidth and
 * windowManager, which showFloatingBall and showReplyView read. hideFloatingBall tears everything
 * down and stops the service.
 */
package com.example.chatassistant

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import R.DispatchTask
import app.chat.glue.ChannelHandler
import app.chat.glue.ContactListCallback
import app.chat.glue.CopyReplyListener
import app.chat.glue.PanelCloseListener
import app.chat.glue.ScreenshotReceiver
import app.chat.glue.ScreenshotRegenerateRunnable
import app.chat.glue.SendErrorRunnable
import app.chat.glue.ServiceActionRunnable
import app.chat.glue.TagContactClickListener
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import runtime.LongPressFlag

class FloatingService : Service() {
    companion object {
        const val STATE_IDLE = 0

        /**
         * Puts a reply panel back into its input state: the input row and suggestion header are
         * shown, while the result, loading, action, refresh and suggestion-card views are hidden.
         * The status texts are reset as well. Each lookup is null-safe, so a layout missing an id
         * is simply skipped.
         */
        fun resetReplyViews(replyView: View) {
            replyView.findViewById<LinearLayout>(R.id.layout_input)?.visibility = View.VISIBLE
            replyView.findViewById<LinearLayout>(R.id.layout_suggestion_header)?.visibility = View.VISIBLE
            replyView.findViewById<LinearLayout>(R.id.layout_result)?.visibility = View.GONE
            replyView.findViewById<LinearLayout>(R.id.layout_loading)?.visibility = View.GONE
            replyView.findViewById<LinearLayout>(R.id.layout_action_buttons)?.visibility = View.GONE
            replyView.findViewById<LinearLayout>(R.id.btn_process)?.visibility = View.GONE
            replyView.findViewById<TextView>(R.id.tv_tag_contact)?.visibility = View.GONE
            replyView.findViewById<TextView>(R.id.tv_refresh_batch)?.visibility = View.GONE
            replyView.findViewById<FrameLayout>(R.id.sugg_card_1)?.visibility = View.GONE
            replyView.findViewById<FrameLayout>(R.id.sugg_card_2)?.visibility = View.GONE
            replyView.findViewById<FrameLayout>(R.id.sugg_card_3)?.visibility = View.GONE
            // Reset loading text to default
            replyView.findViewById<TextView>(R.id.tv_loading)?.text = "正在识别对话"
            replyView.findViewById<TextView>(R.id.tv_ai_status)?.text = "智能助手正在整理回复建议"
            replyView.findViewById<TextView>(R.id.tv_ai_mark)?.text = "✨"
            replyView.findViewById<CardView>(R.id.btn_ai_refresh)?.visibility = View.GONE
        }
    }

    @JvmField var windowManager: WindowManager? = null
    @JvmField var floatingView: View? = null
    /**
     * A non-null value means the panel is on screen. onFloatingBallClick uses it as an open/close
     * toggle, and showReplyView uses it to avoid adding a second panel.
     */
    @JvmField var replyView: View? = null
    var menuView: View? = null
    /**
     * Changed in place while dragging and then pushed with updateViewLayout, so the ball's
     * position lives only here.
     */
    @JvmField var ballParams: WindowManager.LayoutParams? = null
    /**
     * Kept so setInputFocusable can rewrite the panel's window flags after it has been added.
     */
    var replyParams: WindowManager.LayoutParams? = null
    var screenWidth = 0
    @JvmField var pendingText: String? = null

    @JvmField var roleIndex = 0
    /**
     * Set when a capture starts. It is cleared when startForegroundService throws, in
     * showReplyResult and in hideFloatingBall. While it is true, taps on the ball are refused.
     */
    @JvmField var isProcessingRequest = false
    var hintAnimTask: Runnable? = null
    var glowShowTask: Runnable? = null
    /**
     * Checked at the start of every glow step. Clearing it ends the animation chain at its next
     * step.
     */
    var aiHintActive = false
    @JvmField var ballGlowActive = false

    lateinit var prefs: SharedPreferences

    /**
     * Bound to the main looper, so every runnable posted here, including view changes, runs on the
     * UI thread.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Used once: sendScreenshotToFlutter takes it for the next screenshot and resets it to empty.
     */
    var pendingPrompt: String = ""
    /**
     * An empty value means the ball shows its image instead of a text symbol (see showBallIdle).
     */
    var floatingSymbol: String = ""
    /**
     * Zero-based index of the page of suggestions being shown. It is multiplied by pageSize to
     * find the first entry.
     */
    var currentBatch = 0
    val tempList = arrayListOf<String>()
    var suggestions = arrayListOf<String>()
    /**
     * Matches the three suggestion cards in the layout.
     */
    val pageSize = 3

    /**
     * Each entry is a map read by bindContactTag through its "name", "id" and "relationship" keys.
     */
    @JvmField val contacts = arrayListOf<Map<String, Any?>>()

    val screenshotReceiver = ScreenshotReceiver(this)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel is created before the notification that names "floating_channel". The low
        // importance keeps the persistent notification quiet.
        val channel = NotificationChannel(
            "floating_channel",
            "悬浮助手服务",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)

        val notification = Notification.Builder(this, "floating_channel")
            .setContentTitle("嘴甜AI")
            .setContentText("悬浮助手运行中")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .build()
        // Promotes the service to the foreground with notification id 1. stopForeground(true) in
        // hideFloatingBall removes it again.
        startForeground(1, notification)

        // 设置 MethodChannel Handler
        try {
            // The engine is looked up by its cache key. If it is not cached yet, no handler is set
            // here, and exceptions are only printed.
            val engine = FlutterEngineCache.getInstance().get("main_engine")
            if (engine != null) {
                MethodChannel(engine.dartExecutor.binaryMessenger, "com.example.chatassistant/floating")
                    .setMethodCallHandler(ChannelHandler(0, this))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        prefs = getSharedPreferences("floating_prefs", MODE_PRIVATE)
        roleIndex = prefs.getInt("role_index", 0)
        // Continuous mode is switched off every time the service is created, whatever was stored
        // before.
        prefs.edit().putBoolean("continuous_mode", false).apply()
        floatingSymbol = prefs.getString("floating_symbol", "") ?: ""

        val metrics = DisplayMetrics()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager?.defaultDisplay?.getMetrics(metrics)
        // Width in pixels, used to place the ball at the right edge and to size the reply panel.
        screenWidth = metrics.widthPixels

        val filter = IntentFilter().apply {
            addAction("com.example.chatassistant.SCREENSHOT_SUCCESS")
            addAction("com.example.chatassistant.SCREENSHOT_ERROR")
            addAction("com.example.chatassistant.CAPTURE_PERMISSION_REVOKED")
        }
        // A LocalBroadcastManager delivers only broadcasts sent inside this app's process. The
        // receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(screenshotReceiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After a sticky restart the intent can be null. No branch then matches, so nothing is
        // shown.
        when (intent?.action) {
            "SHOW" -> showFloatingBall()
            "HIDE" -> hideFloatingBall()
            "SET_ROLE" -> roleIndex = intent.getIntExtra("roleIndex", 0)
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    private fun showFloatingBall() {
        Log.d("FloatingService", "showFloatingBall 被调用, floatingView=$floatingView")
        // Guards against adding a second ball window when SHOW arrives again.
        if (floatingView != null) return
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val inflater = LayoutInflater.from(this)
        floatingView = inflater.inflate(R.layout.floating_ball, null)

        Log.d("FloatingService", "悬浮球布局已创建")
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        ballParams = params
        params.gravity = Gravity.TOP or Gravity.START
        val ballSize = 120
        // The ball starts flush right, assuming a 120 px width: with screenWidth 1080, x is 960.
        // Coercion keeps x at 0 on narrower screens.
        params.x = (screenWidth - ballSize).coerceAtLeast(0)
        params.y = 350
        windowManager?.addView(floatingView, params)
        Log.d("FloatingService", "悬浮球已添加到WindowManager")
        // 显示空闲状态的悬浮球图标
        showBallIdle()
        // 首次启用提示
        val hintShown = prefs.getBoolean("floating_hint_shown", false)
        if (!hintShown) {
            Toast.makeText(this, "悬浮助手已开启：短按截图，长按补充情况", Toast.LENGTH_LONG).show()
            prefs.edit().putBoolean("floating_hint_shown", true).apply()
        }

        // These locals are captured by the touch listener, so they carry values across the events
        // of one gesture.
        var initialX = 0; var initialY = 0
        var initialTouchX = 0f; var initialTouchY = 0f
        var isClick = true
        // 长按：打开补充情况菜单
        val longPress = LongPressFlag()
        // Built once and posted again on every ACTION_DOWN. The same LongPressFlag is shared with
        // it, and ACTION_UP reads that flag.
        val longPressRunnable = DispatchTask(2, longPress, this)

        floatingView?.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = ballParams?.x ?: 0
                    initialY = ballParams?.y ?: 0
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    isClick = true
                    longPress.triggered = false
                    // The long press fires only if the finger stays down for 1000 ms without
                    // moving past the slop and without lifting.
                    mainHandler.postDelayed(longPressRunnable, 1000) // 1秒长按
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - initialTouchX
                    val dy = event.rawY - initialTouchY
                    // Uses a 10 px slop on either axis. For example, dx 8 and dy 12 counts as a
                    // drag: the tap is lost and the pending long press is cancelled.
                    if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                        isClick = false
                        mainHandler.removeCallbacks(longPressRunnable)
                    }
                    if (!isClick) {
                        // The position is computed from the down-time origin plus the total finger
                        // offset, not step by step, so rounding does not pile up while dragging.
                        ballParams?.x = (initialX + dx).toInt()
                        ballParams?.y = (initialY + dy).toInt()
                        windowManager?.updateViewLayout(floatingView, ballParams)
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // Cancelling here stops a short tap from firing the long press after the
                    // finger has lifted.
                    mainHandler.removeCallbacks(longPressRunnable)
                    // The flag stops a long press from also counting as a tap when the finger lifts.
                    if (isClick && !longPress.triggered) {
                        // performClick keeps accessibility click handling working alongside the
                        // custom tap logic.
                        v.performClick()
                        onFloatingBallClick()
                    }
                    true
                }
                else -> false
            }
        }

        // AI 焦点光晕
        val aiGlow = floatingView?.findViewById<View>(R.id.ai_focus_glow)
        // 录音光晕
        val recordGlow = floatingView?.findViewById<ImageView>(R.id.record_focus_glow)
        if (aiGlow != null) {
            aiHintActive = true
            var fadingOut = true
            var glowAlpha = 0.85f
            aiGlow.alpha = 0.85f
            // 光晕在两种透明度之间往复，直到提示结束
            val hintAnimRunnable = object : Runnable {
                override fun run() {
                    if (!aiHintActive) return
                    // With fadingOut starting as true, the first step fades to 0.05 and the next
                    // back to 0.85, alternating every 800 ms.
                    glowAlpha = if (fadingOut) 0.05f else 0.85f
                    fadingOut = !fadingOut
                    // The end action reposts this same runnable, so the loop keeps itself going.
                    // Only aiHintActive stops it, since removeCallbacks cannot cancel a running
                    // animator.
                    aiGlow.animate().alpha(glowAlpha).setDuration(800L).withEndAction(this).start()
                }
            }
            hintAnimTask = hintAnimRunnable
            mainHandler.post(hintAnimRunnable)
        }
        if (recordGlow != null) {
            ballGlowActive = true
            var glowRotation = 0f
            // Runs once when posted. It shows the recording glow at the captured rotation, unless
            // ballGlowActive has already been cleared.
            glowShowTask = Runnable {
                if (!ballGlowActive) return@Runnable
                recordGlow.visibility = View.VISIBLE
                recordGlow.rotation = glowRotation
            }
            mainHandler.post(glowShowTask!!)
        }
    }

    /** 悬浮球点击 → 截图 → 弹出回复视图 */
    fun onFloatingBallClick() {
        Log.d("FloatingService", "onFloatingBallClick 被调用, replyView=$replyView, isProcessingRequest=$isProcessingRequest")
        if (isProcessingRequest) {
            Toast.makeText(this, "正在处理上一张截图，请稍候", Toast.LENGTH_SHORT).show()
            return
        }
        // 如果面板已经显示，点击悬浮球 = 关闭面板
        if (replyView != null) {
            removeReplyView()
            return
        }
        // Set before the capture service starts, so a quick second tap is refused.
        isProcessingRequest = true
        try {
            Log.d("FloatingService", "启动截图服务...")
            val intent = Intent(this, ScreenCaptureService::class.java)
            intent.action = "CAPTURE"
            // A service started this way must itself call startForeground soon after. If starting
            // it throws, the busy flag is cleared and a toast is shown.
            startForegroundService(intent)
        } catch (e: Exception) {
            isProcessingRequest = false
            Log.e("FloatingService", "截图失败: ${e.message}")
            Toast.makeText(this, "截图失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
        // The panel opens straight away, before any result arrives. showReplyResult fills it in
        // later.
        showReplyView()
    }

    fun showBallIdle() {
        val ballIcon = floatingView?.findViewById<TextView>(R.id.ball_icon)
        val ballQmj = floatingView?.findViewById<ImageView>(R.id.ball_qmj)
        // A symbol chosen with setFloatingStyle replaces the ball image.
        ballIcon?.text = floatingSymbol
        // The text symbol and the image are mutually exclusive: exactly one of them is visible.
        ballIcon?.visibility = if (floatingSymbol.isEmpty()) View.GONE else View.VISIBLE
        ballQmj?.visibility = if (floatingSymbol.isEmpty()) View.VISIBLE else View.GONE
    }

    fun removeMenuView() {
        menuView?.let {
            // Errors from removeView are ignored, and the field is nulled either way, so later
            // calls are no-ops.
            try { windowManager?.removeView(it) } catch (_: Exception) {}
            menuView = null
        }
    }

    fun removeReplyView() {
        replyView?.let {
            try { windowManager?.removeView(it) } catch (_: Exception) {}
            replyView = null
        }
    }

    fun hideFloatingBall() {
        // Flags are cleared before anything else, so the running glow loops stop at their next
        // step. The windows are removed next, and the service stops last.
        isProcessingRequest = false
        aiHintActive = false
        hintAnimTask?.let { mainHandler.removeCallbacks(it) }
        hintAnimTask = null
        ballGlowActive = false
        glowShowTask?.let { mainHandler.removeCallbacks(it) }
        glowShowTask = null
        removeReplyView()
        removeMenuView()
        floatingView?.let { windowManager?.removeView(it); floatingView = null }
        // Passing true also removes the foreground notification.
        stopForeground(true)
        stopSelf()
    }

    /** 按当前批次显示回复建议，每批 pageSize 条，卡片依次淡入 */
    fun showSuggestionPage(view: View) {
        val cards = listOf<FrameLayout?>(
            view.findViewById(R.id.sugg_card_1),
            view.findViewById(R.id.sugg_card_2),
            view.findViewById(R.id.sugg_card_3)
        )
        val texts = listOf<TextView?>(
            view.findViewById(R.id.tv_sugg_1),
            view.findViewById(R.id.tv_sugg_2),
            view.findViewById(R.id.tv_sugg_3)
        )
        val copyHints = listOf<TextView?>(
            view.findViewById(R.id.tv_copy_hint_1),
            view.findViewById(R.id.tv_copy_hint_2),
            view.findViewById(R.id.tv_copy_hint_3)
        )
        val size = suggestions.size
        // Ceiling division with a floor of 1 page. With 7 suggestions: (7+2)/3 = 3 pages. With 0
        // suggestions there is 1 page and all cards are hidden.
        val pageCount = Math.max(1, (size + pageSize - 1) / pageSize)
        // currentBatch is not clamped here. On page 2 of 7 suggestions, start is 6, so card 1
        // shows entry 6 and cards 2 and 3 are hidden.
        val start = currentBatch * pageSize
        view.findViewById<TextView>(R.id.tv_refresh_batch)?.text =
            if (currentBatch + 1 < pageCount) "↻ 换一批 ${currentBatch + 1}/$pageCount" else "↻ 重新生成"
        view.findViewById<TextView>(R.id.tv_ai_status)?.text =
            "智能助手 · 第 ${currentBatch + 1}/$pageCount 批，每批 3 条"
        for (index in cards.indices) {
            val position = start + index
            if (position >= suggestions.size) {
                cards[index]?.visibility = View.GONE
            } else {
                val suggestion = suggestions[position]
                cards[index]?.visibility = View.VISIBLE
                // Alpha and offset are reset before animating, so every page fades in from 20 px
                // below even when the cards were already visible.
                cards[index]?.alpha = 0f
                cards[index]?.translationY = 20f
                texts[index]?.text = suggestion
                copyHints[index]?.visibility = View.GONE
                // The listener is replaced on every page, so a tap copies the text that is
                // currently shown.
                cards[index]?.setOnClickListener(CopyReplyListener(this, suggestion, copyHints, index))
                // Start delays of 0, 80 and 160 ms make the three cards appear one after another.
                cards[index]?.animate()?.alpha(1f)?.translationY(0f)?.setDuration(200L)
                    ?.setStartDelay((index * 80).toLong())?.start()
            }
        }
    }

    /** 向 Flutter 请求联系人列表 */
    fun fetchContactList() {
        try {
            // Each request builds a fresh MethodChannel on the cached engine's messenger. The
            // reply reaches ContactListCallback asynchronously, and nothing is sent if the engine
            // is absent.
            val engine = FlutterEngineCache.getInstance().get("main_engine")
            if (engine != null) {
                MethodChannel(engine.dartExecutor.binaryMessenger, "com.example.chatassistant/floating")
                    .invokeMethod("getContactList", null, ContactListCallback(this))
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    fun sendScreenshotToFlutter(base64: String, roleIndex: Int) {
        // 截图场景开启新对话
        Log.d("FloatingService", "sendScreenshotToFlutter: screenshot scene uses new conversation")
        // Take-and-clear, so a supplementary prompt applies to one screenshot only. It is cleared
        // even if sending later fails.
        val promptToSend = pendingPrompt
        pendingPrompt = ""
        try {
            // The contact request runs independently of the screenshot send, and its answer may
            // arrive before or after the reply.
            fetchContactList()

            val engine = FlutterEngineCache.getInstance().get("main_engine")
            if (engine != null) {
                Log.d("FloatingService", "Flutter engine 存在，发送截图数据")
                // The send is posted to the main thread, because Flutter method channel calls are
                // expected on the platform thread.
                mainHandler.post(ScreenshotRegenerateRunnable(base64, roleIndex, promptToSend, engine, 1))
            } else {
                Log.e("FloatingService", "Flutter engine 不存在！")
                mainHandler.post(
                    ServiceActionRunnable(this, 3)
                )
            }
        } catch (e: Exception) {
            Log.e("FloatingService", "发送截图失败: ${e.message}")
            e.printStackTrace()
            mainHandler.post(
                SendErrorRunnable(this, e, 1)
            )
        }
    }

    /** 控制回复面板输入框：激活时可编辑（FLAG_NOT_FOCUSABLE 会阻止键盘），关闭时只显示 */
    fun setInputFocusable(enablePanel: Boolean) {
        // Does nothing unless the panel, its params and the window manager all exist.
        val params = replyParams ?: return
        val view = replyView ?: return
        val wm = windowManager ?: return
        if (enablePanel) {
            // The flags are replaced as a whole. Dropping FLAG_NOT_FOCUSABLE lets the panel take
            // focus and the keyboard, while FLAG_NOT_TOUCH_MODAL still passes outside touches to
            // the windows behind.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                                   WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        } else {
            // Restores the same flag pair that showReplyView creates the panel with.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                          WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        }
        // Errors are ignored, for example when the panel has already been removed.
        try { wm.updateViewLayout(view, params) } catch (_: Exception) {}
    }

    fun bindContactTag(replyView: View, name: String, relationship: String, contact: Map<String, Any?>?) {
        // The id comes from the passed contact first. Only when it is null does the code search
        // contacts by exact name, and the first match wins when names repeat.
        var contactId: Any? = contact?.get("id") as String?
        var currentRelationship: Any? = contact?.get("relationship") as String?

        if (contactId == null) {
            for (c in contacts) {
                if (c["name"] == name) {
                    contactId = c["id"]
                    currentRelationship = c["relationship"]
                    break
                }
            }
        }

        // 标注联系人入口
        val tagView = replyView.findViewById<TextView>(R.id.tv_tag_contact)
        tagView?.visibility = View.VISIBLE
        // The wording depends on whether an existing contact id was found.
        tagView?.text = if (contactId != null) "⚑ 更新联系人标注，让回复更懂你" else "⚑ 标注联系人，让回复更懂你"
        // Each tap toggles the manual tagging panel. Keyboard focus is turned on only while the
        // panel is open.
        tagView?.setOnClickListener {
            val panel = replyView.findViewById<View>(R.id.ll_manual_tag_input)
            if (panel?.visibility == View.VISIBLE) {
                panel.visibility = View.GONE
                tagView.text = if (contactId != null) "⚑ 更新联系人标注，让回复更懂你" else "⚑ 标注联系人，让回复更懂你"
                setInputFocusable(false)
            } else {
                replyView.findViewById<EditText>(R.id.et_tag_contact_name)?.apply {
                    setText(name)
                    setSelection(name.length)
                    // The relationship is stored on the EditText's tag. A String relationship from
                    // the contact wins over the relationship argument.
                    tag = currentRelationship as? String ?: relationship
                }
                panel?.visibility = View.VISIBLE
                setInputFocusable(true)
            }
        }
        // 标注面板内的按钮
        replyView.findViewById<ImageView>(R.id.btn_tag_close)?.setOnClickListener(PanelCloseListener(replyView, this, tagView, 0))
        replyView.findViewById<TextView>(R.id.btn_tag_cancel)?.setOnClickListener(PanelCloseListener(replyView, this, tagView, 1))
        replyView.findViewById<TextView>(R.id.btn_tag_contact)?.setOnClickListener(TagContactClickListener(replyView, this, name, tagView))
    }

    fun showReplyResult(text: String) {
        // A result always ends the busy state. If the user closed the panel meanwhile, it is
        // recreated so the text can be shown.
        isProcessingRequest = false
        if (replyView == null) showReplyView()
        replyView?.let {
            it.findViewById<LinearLayout>(R.id.layout_suggestion_header)?.visibility = View.GONE
            it.findViewById<LinearLayout>(R.id.layout_result)?.visibility = View.VISIBLE
            it.findViewById<TextView>(R.id.tv_result)?.text = text
        }
    }

    fun showReplyView() {
        if (replyView != null) return
        val inflater = LayoutInflater.from(this)
        replyView = inflater.inflate(R.layout.floating_reply, null)
        // The panel takes 88% of the screen width: with screenWidth 1080, panelWidth is 950 after
        // truncation.
        val panelWidth = (screenWidth * 0.88).toInt()
        val params = WindowManager.LayoutParams(
            panelWidth, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
            PixelFormat.TRANSLUCENT
        )
        replyParams = params
        // Centered on screen with zero offsets. Unlike the ball, the panel is not draggable.
        params.gravity = Gravity.CENTER
        // 支持输入时的动态调整
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                               WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        params.x = 0; params.y = 0
        windowManager?.addView(replyView, params)

        replyView?.findViewById<ImageView>(R.id.btn_close)?.setOnClickListener {
            removeReplyView()
        }
    }

    override fun onDestroy() {
        // The receiver is unregistered and the channel handler cleared first, so no late broadcast
        // or Dart call reaches a destroyed service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(screenshotReceiver)
        FlutterEngineCache.getInstance().get("main_engine")?.let {
            MethodChannel(it.dartExecutor.binaryMessenger, "com.example.chatassistant/floating").setMethodCallHandler(null)
        }
        // Stops the glow loops and removes every overlay window before the service goes away.
        hideFloatingBall()
        super.onDestroy()
    }
}
