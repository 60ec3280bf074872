package app.renlera.sdk

import android.app.Activity
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK as an app uses it, under Robolectric: `mvn -q test -Dtest=RenleraExample`.
 * The SDK page is a server that is not here, so this plays it: it reads what the web view was told
 * to load and evaluate, and hands the page's messages to RenleraWebView.handleMessage.
 */
@RunWith(RobolectricTestRunner::class)
class RenleraExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The app: Android creates RenleraInitProvider from the library manifest on first use of its authority.
        app.contentResolver.query(Uri.parse("content://app.renlera.sdk.renlerainitprovider"), null, null, null, null)
        Robolectric.buildActivity(Activity::class.java).setup()
        Renlera.initSdk(app, "channel-42", "visitor-7", hashMapOf("plan" to "pro"),
            hooks = hashMapOf("onSurveyDisplay" to { payload: Any -> println("hook payload: $payload") }))
        Renlera.trackEvent("app_opened")
        Renlera.setIdentity("visitor-7", hashMapOf("email" to "v7@example.com"))

        // The page: it loads, boots, and runs each command it is given.
        val webView = Renlera.webView!!
        val commands = mutableListOf<String>()
        fun runPage() {
            val looper = shadowOf(Looper.getMainLooper())
            var last = shadowOf(webView).lastEvaluatedJavascript
            while (!looper.isIdle) {
                looper.runOneTask()
                val js = shadowOf(webView).lastEvaluatedJavascript
                if (js !== last && js != null) commands.add(js).also { println("evaluated: $js") }
                last = js
            }
        }
        runPage()
        println("loaded: ${shadowOf(webView).lastLoadedUrl}")
        webView.handleMessage("""{"type":"booted"}""")
        Renlera.trackScreen("home")
        Renlera.startSurvey("survey-1")
        Renlera.assignGroup("company", "Acme")
        runPage()

        val init = JSONObject(commands.first().substringAfter("\"channel-42\", ").removeSuffix(")"))
        val hook = init.getJSONObject("hooks").getString("onSurveyDisplay")
        webView.handleMessage("""{"type":"hook","hook":"$hook","payload":{"survey":"survey-1"}}""")
        // Robolectric's web view does not lay itself out: give it the content view's size, as a real one has.
        val content = webView.parent as View
        webView.right = content.width
        webView.bottom = content.height
        webView.handleMessage("""{"type":"iframe.resize","verticalPlacement":"bottom","horizontalPlacement":"center",
            "width":"300px","height":"200px","padding":{"bottom":16}}""")
        val bounds = RenleraWebView::class.java.getDeclaredField("bounds").apply { isAccessible = true }.get(webView) as Rect
        println("bounds: $bounds in a ${webView.width}x${webView.height} view")
    }
}
