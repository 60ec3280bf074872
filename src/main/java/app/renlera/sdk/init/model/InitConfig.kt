/*
 * Carries mutable setup values: a required channel id plus optional visitor data, channel settings
 * and two flags that default to false.
 */
package app.renlera.sdk.init.model

data class InitConfig(
    var channelId: String,
    var visitorId: String? = null,
    var visitorProperties: HashMap<String, Any>? = null,
    var channelSettings: ChannelSettings? = null,
    var isFullMode: Boolean = false,
    var automaticScreenDetection: Boolean = false
)
