/*
 * Singleton entry point for the SDK. Each public call becomes a command string (a quoted command
 * name plus JSON arguments) and goes to sendCommand. sendCommand runs it in the RenleraWebView
 * once that view's script has loaded, or otherwise appends it to commandsQueue. initSdk, reached
 * directly, from initSdkWithContextOnly or from pluginInit, builds the web view and stores the
 * context, channel and identity; InitOnSdkLoaded then sends init and flushes the queue. Every
 * method is @Synchronized on the object, so calls from different threads do not interleave on the
 * shared web view and queue.
 */
package app.renlera.sdk

import android.content.Context
import android.os.Build
import helpers.Logger
import helpers.PackageHelper
import org.json.JSONObject
import java.util.UUID

/**
 * Entrypoint of the Renlera SDK
 */
object Renlera {
    internal var webView: RenleraWebView? = null
    /**
     * Commands waiting for the web view's script, kept in call order; sendCommand fills it and
     * InitOnSdkLoaded empties it.
     */
    internal var commandsQueue: MutableList<String> = mutableListOf()

    /**
     * The last visitor id, properties, context and channel are kept so initSdkWithContextOnly and
     * pluginInit can call initSdk with values supplied earlier.
     */
    private var identity: String? = null
    private var visitorProperties: HashMap<String, Any>? = null

    private var context: Context? = null
    private var channelId: String? = null

    /**
     * Sends the app version, API and SDK version, OS level, brand and registered screens as
     * 'client.internal'. The app version is null until a context is stored. With
     * automaticScreenDetection on, the package's activity names are appended to customScreens;
     * trackScreen passes a one-element list such as listOf("Home").
     */
    @Synchronized
    internal fun sendClientConfig(
        channelId: String,
        initOptions: InitOptions? = null,
        customScreens: List<String> = listOf()
    ) {
        val appVersion = context?.let { ctx ->
            ctx.packageManager?.let { packageManager ->
                PackageHelper.getPackageInfo(packageManager, ctx.packageName, 0).versionName
            }
        }
        val config = mapOf(
            "app_version" to appVersion,
            "api_version" to "1.1",
            "sdk_version" to "2.0.22",
            "os" to Build.VERSION.SDK_INT.toString(),
            "brand_name" to Build.BRAND,
            "platform" to "android",
            "registered_screens" to (if (initOptions?.automaticScreenDetection == true) {
                customScreens + PackageHelper.getActivityNames(context)
            } else {
                customScreens
            })
        )
        val configJsonString = JSONObject(config).toString()
        sendCommand("'client.internal', ${JSONObject.quote(channelId)}, $configJsonString")
    }

    @Synchronized
    internal fun sendCommand(cmd: String) {
        // Queues the command when there is no web view or its script has not loaded yet; otherwise
        // the web view runs it directly.
        if (webView == null || !webView!!.sdkLoaded) {
            commandsQueue.add(cmd)
        } else {
            webView?.executeCommand(cmd)
        }
    }

    /**
     * Initialze the Renlera SDK.
     * You *must* call this method in order to use renlera on android.
     *
     * @param context The `Context` of the current application.
     * @param channelId The id of your channel.
     * @param visitorId An optional id to separate your users.
     * @param visitorProperties Properties of your users.
     * @param initOptions Some options, mainly for debugging.
     * @param hooks A Map of Hooks.
     */
    @Synchronized
    fun initSdk(
        context: Context,
        channelId: String,
        visitorId: String? = null,
        visitorProperties: HashMap<String, Any>? = null,
        initOptions: InitOptions = InitOptions(),
        hooks: HashMap<String, Any>? = null
    ) {
        try {
            // A new web view is created only when the context differs or none exists, and the old
            // one is destroyed first. A repeated call with the same context keeps the web view and
            // only replaces its callback.
            if (Renlera.context != context || webView == null) {
                webView?.destroy()
                webView = RenleraWebView(context)
            }

            // A false flag leaves the web view's current debug setting as it is.
            if (initOptions.isDebugMode) {
                webView?.debugMode = true
            }
            Renlera.context = context
            Renlera.channelId = channelId
            identity = visitorId
            Renlera.visitorProperties = visitorProperties

            // If the script has already loaded, the new callback is invoked right away instead of
            // waiting for a load.
            val shouldExecuteFunction = webView?.sdkLoaded == true

            webView?.onSdkLoaded = InitOnSdkLoaded(visitorId, visitorProperties, hooks, this, channelId, initOptions)

            if (shouldExecuteFunction) {
                webView?.onSdkLoaded?.invoke()
            }
        } catch (e: Exception) {
            // Errors are logged, not rethrown, so a failed init does not crash the caller.
            Logger.error("Command", "error while calling initSdk", e)
        }
    }

    /**
     * Assigns the visitor to a group.
     */
    @Synchronized
    fun assignGroup(type: String? = null, name: String, properties: HashMap<String, Any>? = null) {
        // A missing type is sent as the bare literal null, and a given type as a quoted JSON
        // string.
        val type = if (type == null) {
            "null"
        } else {
            JSONObject.quote(type)
        }
        val properties = JSONObject(properties ?: hashMapOf<String, Any>()).toString()
        sendCommand("'identity.group.assign', $type, ${JSONObject.quote(name)}, $properties")
    }

    /**
     * Close the Renlera SDK.
     */
    @Synchronized
    fun closeSdk() {
        // Close is sent before the web view is destroyed; if the script had not loaded, it only
        // lands in the queue. With webView null, later commands queue until initSdk runs again.
        sendCommand("'close'")
        webView?.destroy()
        webView = null
    }

    /**
     * Close the current survey shown.
     */
    @Synchronized
    fun closeSurvey() {
        sendCommand("'survey.close'")
    }

    /**
     * Sends the debug command.
     */
    @Synchronized
    fun debug() {
        sendCommand("'debug'")
    }

    /**
     * Sends the targeting debug command.
     */
    @Synchronized
    fun debugTargeting() {
        sendCommand("'targeting.debug'")
    }

    @Synchronized
    fun initSdkWithContextOnly(
        context: Context
    ) {
        // Always replaces the web view for this context. If a channel was stored by an earlier
        // call, initSdk re-runs with the stored id and properties but with default options and no
        // hooks.
        Renlera.context = context
        webView?.destroy()
        webView = RenleraWebView(context)
        channelId?.let {
            initSdk(context, it, identity, visitorProperties)
        }
    }

    @Synchronized
    fun pluginInit(channelId: String, visitorId: String?, visitorProperties: HashMap<String, Any>?, hooks: HashMap<String, Any>?) {
        // Values are stored even with no context yet, so a later initSdkWithContextOnly uses them;
        // initSdk runs only once a context is known.
        Renlera.channelId = channelId
        identity = visitorId
        Renlera.visitorProperties = visitorProperties
        context?.let {
            initSdk(it, channelId, visitorId, visitorProperties, hooks = hooks)
        }
    }

    /**
     * Reset the Renlera identity.
     */
    @Synchronized
    fun resetIdentity() {
        sendCommand("'identity.reset'")
    }

    /**
     * Set unique visitor id
     */
    @Synchronized
    fun setIdentity(uniqueVisitorId: String, properties: HashMap<String, Any>? = null) {
        // Null properties are sent as an empty JSON object.
        val properties = JSONObject(properties ?: hashMapOf<String, Any>()).toString()
        sendCommand("'identity', ${JSONObject.quote(uniqueVisitorId)}, $properties")
    }

    /**
     * Add or update properties to your Renlera visitor profile.
     */
    @Synchronized
    fun setVisitorProperties(visitorProperties: HashMap<String, Any>) {
        val properties = JSONObject(visitorProperties).toString()
        sendCommand("'identity.properties', $properties")
    }

    /**
     * Starts a survey.
     */
    @Synchronized
    fun startSurvey(
        surveyId: String,
        allowMultipleResponses: Boolean = true,
        hiddenFields: HashMap<String, Any>? = null,
        ignoreSurveyStatus: Boolean = true,
        hooks: HashMap<String, Any>? = null
    ) {
        val options: MutableMap<String, Any?> = mutableMapOf(
            "allow_multiple_responses" to allowMultipleResponses,
            "hidden_fields" to hiddenFields,
            "ignore_survey_status" to ignoreSurveyStatus
        )

        hooks?.let {
            val hooksObjectForJs: MutableMap<String, Any?> = mutableMapOf()
            // Hooks are mapped to UUID names as in InitOnSdkLoaded. With no web view, nothing is
            // registered, but the UUIDs are still put into the options.
            for ((hookKey, hookValue) in hooks) {
                if (hookKey == "version") {
                    hooksObjectForJs[hookKey] = (hookValue as String)
                } else {
                    val hookJsFunctionName = UUID.randomUUID().toString()
                    webView?.let {
                        it.hooksRegistry.put(hookJsFunctionName, hookValue)
                    }
                    hooksObjectForJs[hookKey] = hookJsFunctionName
                }
            }

            options["hooks"] = hooksObjectForJs
        }
        val properties = JSONObject(options.toMap()).toString()

        sendCommand("'survey.start', ${JSONObject.quote(surveyId)}, $properties")
    }

    @Deprecated("Use startSurvey method", level = DeprecationLevel.WARNING)
    @Synchronized
    fun startSurveyFromNotification(surveyId: String?) {
        // A null id is ignored; otherwise this is startSurvey with its defaults.
        if (surveyId == null) {
            return
        }

        startSurvey(surveyId, ignoreSurveyStatus = true)
    }

    /**
     * Tracks an event.
     */
    @Synchronized
    fun trackEvent(name: String, trackingEventProperties: HashMap<String, Any>? = null) {
        val properties = JSONObject(trackingEventProperties ?: hashMapOf<String, Any>()).toString()
        sendCommand("'event.track', ${JSONObject.quote(name)}, $properties")
    }

    /**
     * Tracks a screen.
     */
    @Synchronized
    fun trackScreen(name: String, trackingEventProperties: HashMap<String, Any>? = null) {
        val properties = JSONObject(trackingEventProperties ?: hashMapOf<String, Any>()).toString()
        // Before the screen event, the client config is resent with this screen name as a
        // registered screen, only when a channel is stored.
        channelId?.let {
            sendClientConfig(it, customScreens = listOf(name))
        }
        sendCommand("'event.screen', ${JSONObject.quote(name)}, $properties")
    }

    /**
     * Unassign a visitor from a group.
     */
    @Synchronized
    fun unassignGroup(type: String? = null, name: String, properties: HashMap<String, Any>? = null) {
        // Same encoding as assignGroup: a null type becomes the literal null, and null properties
        // become {}.
        val type = if (type == null) {
            "null"
        } else {
            JSONObject.quote(type)
        }
        val properties = JSONObject(properties ?: hashMapOf<String, Any>()).toString()
        sendCommand("'identity.group.unassign', $type, ${JSONObject.quote(name)}, $properties")
    }
}
