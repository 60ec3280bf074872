/*
 * Runs when the web view reports that its script has loaded. It sends init with the visitor
 * identity and hooks, then the client config, then replays the commands queued before loading.
 * Renlera.initSdk stores it as onSdkLoaded and invokes it at once if loading has already finished.
 */
package app.renlera.sdk

import org.json.JSONObject
import java.util.UUID

internal class InitOnSdkLoaded (
    private val visitorId: String?,
    private val visitorProperties: HashMap<String, Any>?,
    private val hooks: HashMap<String, Any>?,
    private val renlera: Renlera,
    private val channelId: String,
    private val initOptions: InitOptions

) : () -> Unit {
    override fun invoke() {
        sendInitAndFlushQueue()
    }

    private fun sendInitAndFlushQueue() {
        val options: MutableMap<String, Any?> = mutableMapOf<String, Any?>()

        if (visitorId != null) {
            // Identity is sent when an id is given, or when only a non-empty property map is
            // given; with neither, the options carry no identity key.
            options["identity"] = hashMapOf("id" to visitorId, "properties" to visitorProperties)
        } else if (visitorProperties?.isNotEmpty() == true) {
            options["identity"] = hashMapOf("id" to visitorId, "properties" to visitorProperties)
        }

        hooks?.let {
            val hooksObjectForJs: MutableMap<String, Any?> = mutableMapOf()
            for ((hookKey, hookValue) in hooks) {
                // The version entry is passed through as a string, and any other value type throws
                // a ClassCastException.
                if (hookKey == "version") {
                    hooksObjectForJs[hookKey] = (hookValue as String)
                } else {
                    // Each other hook is kept in the web view's registry under a random UUID, and
                    // only that UUID goes into the JSON. Script code then refers to the hook by
                    // that name.
                    val hookJsFunctionName = UUID.randomUUID().toString()
                    Renlera.webView?.let {
                        it.hooksRegistry.put(hookJsFunctionName, hookValue)
                    }
                    hooksObjectForJs[hookKey] = hookJsFunctionName
                }
            }

            options["hooks"] = hooksObjectForJs
        }

        val initOptions = JSONObject(options).toString()
        renlera.sendCommand("'init', ${JSONObject.quote(channelId)}, $initOptions")
        renlera.sendClientConfig(channelId, initOptions = this.initOptions)
        // Queued commands are replayed after init so they follow it, and the list is emptied
        // afterwards.
        Renlera.commandsQueue.forEach {
            renlera.sendCommand(it)
        }
        Renlera.commandsQueue.clear()
    }
}
