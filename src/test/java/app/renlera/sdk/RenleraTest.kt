/*
 * Drives the Renlera web view bridge under Robolectric from both sides: the host app starts the
 * init provider and activities, and each test passes the page's JSON messages straight to
 * RenleraWebView.handleMessage. The shadow web view keeps only its last evaluated script, so sent
 * commands are read back by stepping the main looper one task at a time. Before a booted message,
 * SDK calls land in Renlera.commandsQueue as bare argument lists; after it, each call is evaluated
 * as a $renlera(...) call. Renlera is a Kotlin object, so its fields are cleared before every test
 * to keep state from one test out of the next.
 */
package app.renlera.sdk

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The app's and the page's part are played here: the host starts the provider and activities, the test hands over the page's messages. */
@RunWith(RobolectricTestRunner::class)
class RenleraTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Only startApp sets this, so a test must call startApp or bootedSdk before reading it, or the
     * lateinit access throws.
     */
    private lateinit var activity: ActivityController<Activity>

    @Before
    fun resetSdk() {
        // These fields live on the Renlera object and outlive a test. Nulling them here, and
        // clearing the queue below, puts each test back before any provider or initSdk run.
        for (name in listOf("webView", "context", "channelId", "identity", "visitorProperties")) {
            Renlera::class.java.getDeclaredField(name).apply { isAccessible = true }.set(Renlera, null)
        }
        Renlera.commandsQueue.clear()
    }

    /** The host app: Android creates the provider on first use of its authority, then an activity starts. */
    private fun startApp(): RenleraWebView {
        // Querying the authority makes Android create the provider, which the tests expect to
        // produce Renlera.webView. The query's result is ignored.
        app.contentResolver.query(Uri.parse("content://app.renlera.sdk.renlerainitprovider"), null, null, null, null)
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Runs work the setup posted, such as attaching and loading the view, so callers find it
        // done.
        shadowOf(Looper.getMainLooper()).idle()
        return Renlera.webView!!
    }

    /** Runs the main looper's tasks one at a time and returns each `$renlera(...)` evaluated, in order. */
    private fun evaluated(webView: RenleraWebView): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val commands = mutableListOf<String>()
        var last = shadowOf(webView).lastEvaluatedJavascript
        // A command is recorded whenever the last script changes after a task. The identity check
        // counts a repeat of equal text as new if it is a new String, but two evaluations inside
        // one task would show only the second.
        while (!looper.isIdle) {
            looper.runOneTask()
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js !== last && js != null) commands.add(js)
            last = js
        }
        return commands
    }

    /**
     * Brings the SDK to booted and drains the init and client.internal commands that booted
     * releases. A test's next evaluated list then holds only its own calls.
     */
    private fun bootedSdk(): RenleraWebView {
        val webView = startApp()
        Renlera.initSdk(app, "ch1")
        webView.handleMessage("""{"type":"booted"}""")
        evaluated(webView)
        return webView
    }

    /**
     * bounds is private and stays null until an iframe.resize message sets it, which is why the
     * cast is nullable.
     */
    private fun bounds(webView: RenleraWebView) =
        RenleraWebView::class.java.getDeclaredField("bounds").apply { isAccessible = true }.get(webView) as Rect?

    private fun awaitLog(text: String): Boolean {
        // The logged line can land after the call returns, so this polls every 20 ms for up to
        // 5000 ms instead of checking once.
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            if (ShadowLog.getLogsForTag("Acme").any { it.msg.contains(text) }) return true
            Thread.sleep(20)
        }
        return false
    }

    @Test
    fun providerBuildsWebViewThatLoadsSdkPageOnceAttached() {
        val webView = startApp()
        assertSame(activity.get().findViewById<FrameLayout>(android.R.id.content), webView.parent)
        assertEquals("https://t.renlera.app/webview.html", shadowOf(webView).lastLoadedUrl)
        // The page talks back through a JavaScript interface registered under the name webviewSdk.
        assertNotNull(shadowOf(webView).getJavascriptInterface("webviewSdk"))
    }

    @Test
    fun initSdkSendsInitThenClientConfigThenQueuedCommandsOnceOnBooted() {
        // Registering this activity is what puts it into client.internal's registered_screens
        // below.
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = "com.example.HomeActivity"; packageName = app.packageName
        })
        val webView = startApp()
        // The version is set after the provider ran but before initSdk. The expected app_version
        // 3.1 therefore shows it is read at init or boot, not when the view was built.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "3.1"
        Renlera.initSdk(app, "ch1", "v1", hashMapOf("plan" to "pro"), InitOptions(automaticScreenDetection = true, isDebugMode = true))
        Renlera.trackEvent("opened")
        // Before booted, a call is only queued, as its argument list without the $renlera(
        // wrapper.
        assertEquals(listOf("'event.track', \"opened\", {}"), Renlera.commandsQueue)
        assertTrue(evaluated(webView).isEmpty())
        // isDebugMode from InitOptions reaches the web view at once, before any boot.
        assertTrue(webView.debugMode)

        webView.handleMessage("""{"type":"booted"}""")
        val sent = evaluated(webView)
        // Booted sends three commands in order: init with the identity, then client.internal with
        // app details, then the queued event. It also empties the queue.
        assertEquals(3, sent.size)
        assertEquals("\$renlera('init', \"ch1\", {\"identity\":{\"properties\":{\"plan\":\"pro\"},\"id\":\"v1\"}})", sent[0])
        assertTrue(sent[1], sent[1].startsWith("\$renlera('client.internal', \"ch1\", {\"app_version\":\"3.1\""))
        assertTrue(sent[1], sent[1].contains("\"registered_screens\":[\"com.example.HomeActivity\""))
        assertEquals("\$renlera('event.track', \"opened\", {})", sent[2])
        assertTrue(Renlera.commandsQueue.isEmpty())

        // A second booted must not replay the queue already sent.
        webView.handleMessage("""{"type":"booted"}""")
        assertFalse(evaluated(webView).any { it.contains("event.track") })
    }

    @Test
    fun callsAfterBootedAreEvaluatedAtOnce() {
        val webView = bootedSdk()
        Renlera.trackEvent("clicked", hashMapOf("n" to 2))
        assertTrue(Renlera.commandsQueue.isEmpty())
        // Once booted, a call goes straight to evaluation with its map as a JSON object, and the
        // queue stays empty.
        assertEquals(listOf("\$renlera('event.track', \"clicked\", {\"n\":2})"), evaluated(webView))
    }

    @Test
    fun identityCommandsAndPluginInit() {
        val webView = bootedSdk()
        Renlera.setIdentity("u1", hashMapOf("age" to 30))
        Renlera.setVisitorProperties(hashMapOf("plan" to "pro"))
        Renlera.resetIdentity()
        assertEquals(listOf(
            "\$renlera('identity', \"u1\", {\"age\":30})",
            "\$renlera('identity.properties', {\"plan\":\"pro\"})",
            "\$renlera('identity.reset')"
        ), evaluated(webView))

        // pluginInit with null properties still sends a fresh init that carries the id. Only the
        // channel and the id are checked.
        Renlera.pluginInit("ch2", "u2", null, null)
        val init = evaluated(webView)[0]
        assertTrue(init, init.startsWith("\$renlera('init', \"ch2\", {\"identity\":{") && init.contains("\"id\":\"u2\""))
    }

    @Test
    fun identityGoesOutOnlyWithAnIdOrNonEmptyProperties() {
        val webView = bootedSdk()
        // With no id and empty properties, identity is left out and init carries {}. Properties
        // alone are enough to send identity.
        Renlera.initSdk(app, "ch1", null, hashMapOf())
        assertEquals("\$renlera('init', \"ch1\", {})", evaluated(webView)[0])
        Renlera.initSdk(app, "ch1", null, hashMapOf("plan" to "pro"))
        assertTrue(evaluated(webView)[0].contains("\"identity\":{\"properties\":{\"plan\":\"pro\"}"))
    }

    @Test
    fun groupsSendNullTypeAsBareNull() {
        val webView = bootedSdk()
        Renlera.assignGroup("company", "acme", hashMapOf("size" to 5))
        // A missing type goes out as bare null, not as a quoted string, and missing properties go
        // out as {}.
        Renlera.assignGroup(name = "acme")
        Renlera.unassignGroup(null, "acme")
        assertEquals(listOf(
            "\$renlera('identity.group.assign', \"company\", \"acme\", {\"size\":5})",
            "\$renlera('identity.group.assign', null, \"acme\", {})",
            "\$renlera('identity.group.unassign', null, \"acme\", {})"
        ), evaluated(webView))
    }

    @Test
    fun surveysRegisterHooksUnderRandomNames() {
        val webView = bootedSdk()
        val payloads = mutableListOf<Any>()
        // Function values in hooks are swapped for generated names kept in hooksRegistry, while
        // the string value is sent unchanged. Map order is not fixed, so either key order is
        // accepted below.
        Renlera.startSurvey("s1", hooks = hashMapOf("onShow" to { p: Any -> payloads.add(p) }, "version" to "2"))
        // A null id sends nothing, which is why three commands are expected and not four.
        @Suppress("DEPRECATION") Renlera.startSurveyFromNotification(null)
        @Suppress("DEPRECATION") Renlera.startSurveyFromNotification("s2")
        Renlera.closeSurvey()
        val sent = evaluated(webView)
        assertEquals(3, sent.size)
        // Exactly one name is registered, one for each function value.
        val name = webView.hooksRegistry.keys.single()
        assertTrue(sent[0], sent[0].startsWith("\$renlera('survey.start', \"s1\", {"))
        assertTrue(sent[0], sent[0].contains("\"hooks\":{\"onShow\":\"$name\",\"version\":\"2\"}") || sent[0].contains("\"hooks\":{\"version\":\"2\",\"onShow\":\"$name\"}"))
        assertTrue(sent[1], sent[1].startsWith("\$renlera('survey.start', \"s2\", {") && sent[1].contains("\"ignore_survey_status\":true"))
        assertEquals("\$renlera('survey.close')", sent[2])

        // A hook message with that name calls the registered function with the payload, whose
        // toString is its JSON.
        webView.handleMessage("""{"type":"hook","hook":"$name","payload":{"answer":4}}""")
        assertEquals("{\"answer\":4}", payloads.single().toString())
    }

    @Test
    fun trackScreenSendsClientConfigOnceAChannelIsKnown() {
        val webView = startApp()
        // With no channel known yet, the screen is only queued.
        Renlera.trackScreen("intro")
        assertEquals(listOf("'event.screen', \"intro\", {}"), Renlera.commandsQueue)
        Renlera.initSdk(app, "ch1")
        webView.handleMessage("""{"type":"booted"}""")
        evaluated(webView)
        Renlera.trackScreen("home")
        val sent = evaluated(webView)
        // After boot with a channel, a screen first sends client.internal, whose
        // registered_screens lists only home and not the earlier intro, and then the screen event.
        assertTrue(sent[0], sent[0].startsWith("\$renlera('client.internal', \"ch1\", {") && sent[0].contains("\"registered_screens\":[\"home\"]"))
        assertEquals("\$renlera('event.screen', \"home\", {})", sent[1])
    }

    @Test
    fun debugCommandsAndCloseSdkDestroyingWebViewButKeepingQueue() {
        val webView = bootedSdk()
        Renlera.debug()
        Renlera.debugTargeting()
        assertEquals(listOf("\$renlera('debug')", "\$renlera('targeting.debug')"), evaluated(webView))

        // closeSdk clears Renlera.webView, detaches the view and destroys it. A new activity does
        // not reattach it, and later calls go back to the queue.
        Renlera.closeSdk()
        assertNull(Renlera.webView)
        assertNull(webView.parent)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        Robolectric.buildActivity(Activity::class.java).setup()
        assertNull(webView.parent)
        Renlera.trackEvent("late")
        assertEquals(listOf("'event.track', \"late\", {}"), Renlera.commandsQueue)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun iframeResizeSetsBoundsFromPlacementPaddingAndDensity() {
        val webView = startApp()
        activity.get().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        webView.handleMessage("""{"type":"booted"}""")
        // Top-left placement with padding left 10 and top 5 at 100x50 gives left 10*2=20, top
        // 5*2=10, right 20+200=220 and bottom 10+100=110.
        webView.handleMessage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"100px","height":"50px","padding":{"left":10,"top":5}}""")
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(Rect(20, 10, 220, 110), bounds(webView))

        // Robolectric does not lay the view out, so its size is set by hand for bottom and right
        // placement.
        webView.right = 600; webView.bottom = 800
        // A size with no unit counts like px: 100x50 doubles to 200x100, set against the 600x800
        // view as Rect(400, 700, 600, 800).
        webView.handleMessage("""{"type":"iframe.resize","verticalPlacement":"bottom","horizontalPlacement":"right","width":"100","height":"50"}""")
        assertEquals(Rect(400, 700, 600, 800), bounds(webView))

        // A zero size hides the view. The soft input mode the app chose above is left as it was.
        webView.handleMessage("""{"type":"iframe.resize","verticalPlacement":"top","horizontalPlacement":"left","width":"0px","height":"0px"}""")
        assertEquals(View.GONE, webView.visibility)
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, activity.get().window.attributes.softInputMode)
    }

    @Test
    fun touchesOutsideTheBoundsPassThrough() {
        val webView = bootedSdk()
        webView.right = 600; webView.bottom = 800
        // The point (5, 5) is near the top-left corner. The touch is not consumed with no bounds
        // yet, nor with a 10x10 box at the view's bottom-left, which holds (5, 795).
        val outside = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5f, 5f, 0)
        assertFalse(webView.onTouchEvent(outside))
        webView.handleMessage("""{"type":"iframe.resize","verticalPlacement":"bottom","horizontalPlacement":"left","width":"10px","height":"10px"}""")
        assertFalse(webView.onTouchEvent(outside))
        assertTrue(bounds(webView)!!.contains(5, 795))
    }

    @Test
    fun debugToggleAndCommandMessages() {
        val webView = bootedSdk()
        // Each webview.debug message flips debugMode.
        webView.handleMessage("""{"type":"webview.debug"}""")
        assertTrue(webView.debugMode)
        webView.handleMessage("""{"type":"webview.debug"}""")
        assertFalse(webView.debugMode)
        // A command message logs its response and then its error, in that order, under the Renlera
        // tag.
        webView.handleMessage("""{"type":"command","response":"ok","error":"bad"}""")
        assertEquals(listOf("ok", "bad"), ShadowLog.getLogsForTag("Renlera").map { it.msg })
    }

    @Test
    fun appStoreRatingReachesPlayReviewAndItsFailureIsLogged() {
        val webView = bootedSdk()
        // The rating request fails here. The test waits for the logged failure that names the
        // exception class.
        webView.handleMessage("""{"type":"widget.appstore-rating"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(awaitLog("Rating error while launching app store rating com.google.android.play.core.review.ReviewException"))
    }

    @Test
    fun overlayFollowsActivitiesAndTakesInsetsAsMargins() {
        val webView = bootedSdk()
        val root = activity.get().findViewById<FrameLayout>(android.R.id.content)!!
        // System bar and keyboard insets become the overlay's top and bottom margins, here 24 and
        // 300.
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build())
        val margins = webView.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(24, 300), listOf(margins.topMargin, margins.bottomMargin))

        // The overlay follows the started activity. It moves to the second activity's content
        // view, returns to the first once that resumes and the second is destroyed, and is removed
        // when the last activity goes.
        activity.pause().stop()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(second.get().findViewById<View>(android.R.id.content), webView.parent)
        second.pause()
        activity.restart().resume()
        second.stop().destroy()
        assertSame(root, webView.parent)
        activity.pause().stop().destroy()
        assertNull(webView.parent)
    }

    @Test
    fun sdkPageStaysInViewAndOtherLinksOpenOutside() {
        val webView = bootedSdk()
        val client = shadowOf(webView).webViewClient
        // A link to the SDK page stays in the web view even with a query (false). Other links go
        // out as an ACTION_VIEW intent (true).
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://t.renlera.app/webview.html?x=1"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/terms"))
        val intent = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/terms", intent.dataString)
        // A host that only begins with the SDK's host name is still treated as outside.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://renlera.app.example.com/webview.html"))
        assertEquals("https://renlera.app.example.com/webview.html", shadowOf(activity.get()).nextStartedActivity.dataString)
        // With checkActivities on, starting an activity nothing can handle throws. The true result
        // for an unknown scheme shows that failure is caught.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "no-such-scheme:x"))
    }

    @Test
    fun permissionRequestsAreGrantedForTheSdkHostAloneOnceTheAppHoldsThem() {
        val webView = bootedSdk()
        // A minimal PermissionRequest that records whether it was granted or denied.
        class Request(private val origin: String) : PermissionRequest() {
            var granted: Array<String>? = null
            var denied = false
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        }
        val asked = Request("https://t.renlera.app")
        shadowOf(webView).webChromeClient.onPermissionRequest(asked)
        // While the app lacks CAMERA, the request is denied and the activity is asked for CAMERA.
        assertTrue(asked.denied && asked.granted == null)
        assertTrue(shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.CAMERA))

        // Once CAMERA is held, only the SDK page's origin gets video capture, and the other host
        // is denied.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val sdk = Request("https://t.renlera.app")
        val other = Request("https://renlera.app.evil.com")
        shadowOf(webView).webChromeClient.onPermissionRequest(sdk)
        shadowOf(webView).webChromeClient.onPermissionRequest(other)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), sdk.granted?.toList())
        assertTrue(other.denied && other.granted == null)
    }

    @Test
    fun rendererGoneDestroysTheWebView() {
        val webView = bootedSdk()
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // The true result marks the renderer loss as handled, and the view is destroyed and
        // detached.
        assertTrue(shadowOf(webView).webViewClient.onRenderProcessGone(webView, detail))
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(webView.parent)
    }

    @Test
    fun errorsAreLoggedThroughLogger() {
        val webView = bootedSdk()
        // Text that is not JSON is logged as a command error that quotes the message; it is not
        // thrown.
        webView.handleMessage("not json")
        assertTrue(awaitLog("Command error while handling message: not json"))
    }
}
