package app.renlera.sdk

/**
 * This class contains optional settings to initialize SDK
 * @property isFullscreenMode deprecated, no-op
 * @property automaticScreenDetection optional flag for screen detection
 * @property isDebugMode optional flag for setting SDK debug mode
 */
data class InitOptions(
    @Deprecated("isFullscreenMode is deprecated, as being no-op")
    val isFullscreenMode: Boolean = false,
    val automaticScreenDetection: Boolean = false,
    var isDebugMode: Boolean = false,
)
