/*
 * Runs a transparent, full-screen web overlay that moves into the content view of whichever
 * activity starts or resumes, loads one fixed page and exchanges JSON messages with it. The
 * constructor configures the web view and registers for activity lifecycle callbacks on the
 * application; the lifecycle callbacks keep the weak activity set current and re-parent the view.
 * Page messages arrive through the webviewSdk bridge and reach handleMessage on the UI thread,
 * which can show or hide the view, place the widget, start a review flow or run a registered hook.
 * executeCommand sends calls back into the page. The bounds rect is shared by touch filtering and
 * the debug outline, and savedSoftInputMode links each show to the next hide.
 */
package app.renlera.sdk

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.Task
import java.util.Collections
import java.util.WeakHashMap
import helpers.Logger
import org.json.JSONObject

/**
 * The lifecycle callbacks are registered on the application, so the view keeps following
 * activities until destroy unregisters them.
 */
@SuppressLint("SetJavaScriptEnabled")
class RenleraWebView(context: Context) : WebView(context), Application.ActivityLifecycleCallbacks {

    /**
     * The setter runs applyDebugMode on every assignment, even when the value does not change.
     */
    var debugMode: Boolean = false
        set(value) {
            field = value
            applyDebugMode()
        }
    /**
     * Set by the first "booted" message; onSdkLoaded is called only when such a message arrives,
     * so a callback assigned afterwards is not called for an earlier boot.
     */
    var sdkLoaded = false
    var onSdkLoaded: (() -> Unit)? = null
    /**
     * Widget rectangle in view pixels, set by applyPlacement; while it is null, no touch is
     * handled and no debug outline is drawn.
     */
    private var bounds: Rect? = null
    /**
     * Once true, hide() calls show() instead of hiding.
     */
    private var renderGone: Boolean = false
    /**
     * The activity's soft input mode from before show() forced ADJUST_RESIZE; hide() puts it back
     * and clears it.
     */
    private var savedSoftInputMode: Int? = null
    /**
     * runHook casts values to (Any) -> Any and looks them up by the message's "hook" value, so an
     * id sent as a JSON number matches no String key.
     */
    var hooksRegistry: HashMap<String, Any> = HashMap()

    /**
     * Weak keys let destroyed activities be collected; firstOrNull follows hash order, not
     * insertion order.
     */
    val activities: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())

    init {
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)

            settings.userAgentString = "Renlera android 2.0.22"
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.loadsImagesAutomatically = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.setSupportZoom(false)
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.setNeedInitialFocus(false)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            settings.safeBrowsingEnabled = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            // Gives the view a zero size until a parent lays it out.
            layout(0, 0, 0, 0)

            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            // A transparent background lets the app show through everywhere outside the widget.
            setBackgroundColor(Color.TRANSPARENT)

            // The true argument waives the important priority while the view is not visible.
            setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)


        webViewClient = object : WebViewClient() {

                // Returning true marks the crash as handled, so the app process is not killed.
                // hide() runs before renderGone is set, so it still restores the soft input mode;
                // destroy() then detaches the view and stops lifecycle tracking.
                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail
                ): Boolean {

                    hide()
                    renderGone = true
                    destroy()

                    Logger.error("Webview", "webview rendered gone")
                    return true
                }

                // Both overloads route to handleUrl; the request-based one is used on newer API
                // levels.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    return handleUrl(request.url)
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return this.handleUrl(Uri.parse(url))
                }

                // The SDK page stays in the webview; any other link is opened by the system.
                fun handleUrl(uri: Uri): Boolean {
                    // Only paths containing webview.html stay in the view; other paths on SDK
                    // hosts also go to the system.
                    if (isSdkHost(uri.host)) {

                        if(uri.path?.contains("webview.html") == true) {
                            return false
                        }
                    }

                    try {
                        // With no tracked activity nothing is started, yet true is still returned,
                        // so the navigation is dropped.
                        this@RenleraWebView.activities.firstOrNull()?.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (err: ActivityNotFoundException) {
                        Logger.error("Webview", "no app opens $uri", err)
                    }
                    return true
                }
            }

            webChromeClient = object : WebChromeClient() {

                // Returning true suppresses the default console logging, so page logs appear only
                // in debug mode.
                override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                    return !debugMode
                }

                override fun onPermissionRequest(request: PermissionRequest) {

                    // Requests from origins other than the SDK hosts are refused before any
                    // runtime permission prompt.
                    if (!isSdkHost(request.origin?.host)) {
                        request.deny()
                        return
                    }

                    val permissions = arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS
                    )

                    this@RenleraWebView.activities.firstOrNull()?.let {
                        // Each denied permission triggers a request for the whole array with
                        // request code 1. The result is not awaited, so the grant below uses only
                        // what is already held.
                        for (perm in permissions) {
                            when (ActivityCompat.checkSelfPermission(it, perm)) {
                                PackageManager.PERMISSION_DENIED -> {
                                    ActivityCompat.requestPermissions(it, permissions, 1)
                                }

                                PackageManager.PERMISSION_GRANTED -> {
                                }
                            }
                        }
                    }

                    val held = { perm: String -> ActivityCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED }
                    // Only camera and microphone capture can pass. For example, if the page asks
                    // for video and audio while only CAMERA is held, only video is granted; if
                    // neither is held, the request is denied.
                    val resources = request.resources.filter {
                        (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE && held(Manifest.permission.CAMERA)) ||
                            (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE && held(Manifest.permission.RECORD_AUDIO))
                    }
                    if (resources.isEmpty()) request.deny() else request.grant(resources.toTypedArray())
                }
            }

            // The view starts hidden; no mode has been saved yet, so this only sets it to GONE.
            hide()

            if (debugMode) {
                applyDebugMode()
            }

            // JavascriptInterface methods run on a WebView background thread, so the message is
            // posted to the UI thread before handleMessage touches views.
            addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(message: String) {
                    post {
                        handleMessage(message)
                    }

                }
            }, "webviewSdk")

            // Posting defers the load until after construction, on the UI thread.
            this.post {
                loadWebViewHtml(this)
            }


    }

    companion object {
        /**
         * Matching ignores case and accepts the exact domain, any subdomain of it, or localhost; a
         * host that only starts with the domain does not match, and null is rejected.
         */
        private fun isSdkHost(host: String?): Boolean {
            if (host == null) return false
            val h = host.lowercase()
            return h == "renlera.app" || h.endsWith(".renlera.app") || h == "localhost"
        }

        /**
         * This page's path contains webview.html, which is what lets handleUrl keep it inside the
         * view.
         */
        private fun loadWebViewHtml(webView: RenleraWebView) {
            val renleraUrl = "https://t.renlera.app/webview.html"
            webView.loadUrl(renleraUrl)
        }

        /**
         * The review flow starts only if the request succeeded and an activity is tracked; its
         * outcome is not reported to the page.
         */
        private fun onReviewFlowComplete(webView: RenleraWebView, manager: ReviewManager, task: Task<ReviewInfo>) {
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val activity = webView.activities.firstOrNull()
                if (activity != null) {
                    manager.launchReviewFlow(activity, reviewInfo)
                }
            } else {
                Logger.error("Rating", "error while launching app store rating", task.exception)
            }
        }

        /**
         * Pushes the view below the status bar and above the keyboard with margins. For example, a
         * 72 px top bar and an 800 px keyboard give top 72 and bottom 800. Before R, the bottom
         * inset also includes the navigation bar. The insets are returned unconsumed, so the views
         * below still receive them.
         */
        fun applyWindowInsets(webView: RenleraWebView, v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
            val insets: Int
            val imeInsets: Int

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top
                imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            } else {
                insets = windowInsets.systemWindowInsetTop
                imeInsets = windowInsets.systemWindowInsetBottom
            }


            val mlp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            mlp.setMargins(0, insets, 0, imeInsets)
            webView.layoutParams = mlp
            return windowInsets
        }

        fun sendCommand(webView: RenleraWebView, cmd: String) {
            try {
                // cmd is placed verbatim as the argument of $renlera(...), so it must already be a
                // valid JavaScript expression. evaluateJavascript needs the UI thread.
                webView.evaluateJavascript("\$renlera($cmd)", null)
            } catch (err: Exception) {
                Logger.error("Command", "error while sending command: $cmd", err)
            }
        }
    }


    /**
     * Unregistering first stops lifecycle callbacks from re-attaching a destroyed view.
     */
    override fun destroy() {
        (context.applicationContext as Application).unregisterActivityLifecycleCallbacks(this)
        (parent as? ViewGroup)?.removeView(this)
        super.destroy()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (!debugMode) return

        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.color = Color.RED
        // The stroke is 3 dp; at density 2.75 it is 8.25 px wide.
        paint.strokeWidth = context.resources.displayMetrics.density * 3f

        bounds?.let {
            canvas.drawRect(it, paint)
        }
    }

    // Touches outside the widget area pass through to the app below.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Coordinates are view-relative, the same space applyPlacement uses for bounds; with no
        // bounds yet, every touch is refused.
        bounds?.let {
            if (!it.contains(event.x.toInt(), event.y.toInt())) return false
        } ?: return false

        return super.onTouchEvent(event)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The view is detached only if it currently sits in this activity's content view, so
        // destroying an older activity does not remove it from a newer one.
        if (activities.remove(activity) && parent === activity.findViewById<View>(android.R.id.content)) {
            (parent as? ViewGroup)?.removeView(this)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Re-attaches when the activity is new or when another activity has taken the view; for
        // example, returning to A after B had it re-parents the view back to A.
        if (activities.add(activity) || parent !== activity.findViewById<View>(android.R.id.content)) {
            attachToActivity(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // Only a newly tracked activity triggers an attach here; resume handles re-parenting.
        if (activities.add(activity)) {
            attachToActivity(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    fun requestAppStoreRating() {
        val manager = ReviewManagerFactory.create(context)
        // The request is asynchronous; the listener runs once the review info is ready or has
        // failed.
        val request = manager.requestReviewFlow()

        request.addOnCompleteListener { task ->
            onReviewFlowComplete(this, manager, task)
        }
    }

    fun attachToActivity(activity: Activity) {
        val rootView = activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)

        if (rootView == null) {
            Logger.error("Overlay", "Unable to find root view")
            return
        }

        // Setting a listener replaces any earlier one on this root, so re-attaching installs no
        // duplicates.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, windowInsets ->
            applyWindowInsets(this, v, windowInsets)
        }

        (parent as? ViewGroup)?.removeView(this)
        // A view may have only one parent, hence the removal above; added last, it draws above the
        // activity's content.
        rootView.addView(this)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    /**
     * Bad JSON, a missing payload or a failing hook all end in the catch below and are only
     * logged; an unknown type is ignored.
     */
    fun handleMessage(s: String?) {
        if (s == null) return
        try {
            val message = JSONObject(s)
            val type = message.optString("type") ?: return

            if (debugMode) {
                Logger.log("debug", "Debug", "message type received: $type", null, null)
            }

            when (type) {
                "webview.debug" -> {
                    // Each message flips the mode; turning it on also shows the view and enables
                    // remote debugging.
                    debugMode = !debugMode
                }

                "widget.appstore-rating" -> {
                    requestAppStoreRating()
                }

                "iframe.resize" -> {
                    applyPlacement(message)
                }

                "booted" -> {
                    // The view is shown before the flag and callback, so it is already visible
                    // when onSdkLoaded runs.
                    show()
                    sdkLoaded = true
                    onSdkLoaded?.invoke()
                }

                "hook" -> {

                    runHook(message)
                }

                "command" -> {
                    val response = message.optString("response")
                    // Empty strings, which optString returns for absent keys, are not logged.
                    if (response != null && response != "") {
                        Log.i("Renlera", response)
                    }

                    val error = message.optString("error")
                    if (error != null && error != "") {
                        Log.e("Renlera", error)
                    }
                }

                else -> {}
            }
        } catch (err: Exception) {
            Logger.error("Command", "error while handling message: $s", err)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun runHook(message: JSONObject) {
        val hookId = message.opt("hook") ?: return
        if (hooksRegistry[hookId] == null) return


        val fn =  hooksRegistry[hookId] as (Any) -> Any
        // get throws when "payload" is absent; the hook's return value is discarded.
        val payload = message.get("payload")
        fn(payload)
    }

    private fun applyDebugMode() {
        if (debugMode) {
            show()
        }

        // This setting is static and applies to every web view in the process; turning debug off
        // does not hide the view.
        setWebContentsDebuggingEnabled(debugMode)
        invalidate()
    }

    fun executeCommand(cmd: String) {
        // Callers may be on any thread; the post moves evaluation to the UI thread.
        this.post {
            sendCommand(this, cmd)
        }
    }

    private fun applyPlacement(message: JSONObject) {
        val v = message.optString("verticalPlacement")
        val h = message.optString("horizontalPlacement")
        val p = message.optJSONObject("padding")
        val height = message.optString("height")
        val width = message.optString("width")

        if (v == null || h == null || height == null || width == null) {
            hide()
            return
        }

        val density = resources.displayMetrics.density

        // Sizes are CSS pixel strings scaled by density: "320px" at density 2 gives 640;
        // non-numeric text gives 0.
        val widthPx = ((width.replace("px", "").toIntOrNull() ?: 0) * density).toInt()
        val heightPx = ((height.replace("px", "").toIntOrNull() ?: 0) * density).toInt()

        // The Rect briefly holds left, top, width and height; the last two lines turn width and
        // height into absolute right and bottom.
        bounds = Rect(0, 0, widthPx, heightPx)

        // Only a size of zero in both directions hides the view; a single zero dimension still
        // shows it.
        if (heightPx == 0 && widthPx == 0) {
            hide()
            return
        }

        show()

        // Offsets use the view's size at this moment and are not recomputed if the view resizes;
        // an unknown placement leaves the offset at 0.
        when (v) {
            "top" -> {
                bounds!!.top = 0
            }

            "bottom" -> {
                bounds!!.top = this.height - heightPx
            }

            "center" -> {
                bounds!!.top = (this.height / 2) - (heightPx / 2)
            }
        }

        when (h) {
            "left" -> {
                bounds!!.left = 0
            }

            "right" -> {
                bounds!!.left = this.width - widthPx
            }

            "center" -> {
                bounds!!.left = (this.width / 2) - (widthPx / 2)
            }
        }

        // Left and top padding shift the widget, while right and bottom padding shrink it. For
        // example, with a 1080x1920 view at density 2 and a 320x100 px widget placed bottom and
        // center with bottom padding 10, the result is (220,1720,860,1900).
        if (p != null) {
            bounds!!.left += (p.optDouble("left", 0.0) * density).toInt()
            bounds!!.top += (p.optDouble("top", 0.0) * density).toInt()
            bounds!!.right -= (p.optDouble("right", 0.0) * density).toInt()
            bounds!!.bottom -= (p.optDouble("bottom", 0.0) * density).toInt()
        }

        bounds!!.right += bounds!!.left
        bounds!!.bottom += bounds!!.top
    }

    private fun hide() {
        if (renderGone) {
            show()
            return
        }

        // The saved mode is restored on the first tracked activity and cleared, so the next show()
        // saves it again.
        if (savedSoftInputMode != null) {
            this@RenleraWebView.activities.firstOrNull()?.window?.let {
                it.setSoftInputMode(savedSoftInputMode!!)
            }
            savedSoftInputMode = null
        }
        visibility = GONE
        isClickable = false
    }

    private fun show() {
        visibility = VISIBLE
        isClickable = true

        activities.firstOrNull()?.let {
            // Saves the mode only when none is held, so repeated show() calls keep the original
            // mode; ADJUST_RESIZE makes the keyboard shrink the window.
            savedSoftInputMode = savedSoftInputMode ?: it.window.attributes.softInputMode
            it.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        // Raises the view above its siblings in the content FrameLayout.
        bringToFront()
    }
}
