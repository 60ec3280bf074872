/*
 * Sends each log entry to logcat and, as a JSON event, to a remote HTTP endpoint, off the calling
 * thread. error and log only start a new thread that runs sendLog, so callers never block on the
 * network and get no result back. sendLog writes to logcat by level, then builds one payload in
 * which the same extra object and timestamp appear both at the top level and inside a single
 * breadcrumb, and POSTs it. Calls share no state; each one builds its own formatter and
 * connection.
 */
package helpers

import android.os.Build
import android.util.Log
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject

internal object Logger {
    fun error(
        tag: String,
        text: String,
        e: Throwable? = null,
    ) {
        log("error", tag, text, e, null)
    }

    fun log(
        logLevel: String,
        tag: String,
        text: String,
        e: Throwable?,
        extra: Any?,
    ) {
        // Each call creates a fresh unpooled thread, so two log calls may reach the endpoint in
        // either order.
        Thread {
            sendLog(logLevel, tag, text, e, extra)
        }.start()
    }

    private fun sendLog(
        logLevel: String,
        tag: String,
        text: String,
        e: Throwable?,
        extra: Any?,
    ) {
        try {
            // A level outside these four skips logcat but is still sent remotely with that level
            // string.
            when (logLevel) {
                "debug" -> {
                    Log.d("Acme", "$tag $text $e $extra")
                }
                "info" -> {
                    Log.i("Acme", "$tag $text $e $extra")
                }
                "warn" -> {
                    Log.w("Acme", "$tag $text $e $extra")
                }
                "error" -> {
                    Log.e("Acme", "$tag $text $e $extra")
                }
            }
            // The stack trace comes first and extra second; both non-null gives a two-element
            // list, neither gives an empty list.
            val arguments = mutableListOf<String>()
            if (e != null) {
                arguments.add(e.stackTraceToString())
            }
            if (extra != null) {
                arguments.add(extra.toString())
            }
            val extraObject = hashMapOf(
                Pair("arguments", arguments),
            )
            // The formatter is built per call, and the 'Z' is a quoted literal, so the time zone
            // has to be set to UTC for the suffix to be accurate.
            val date =
                SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
            val scopeMap =
                hashMapOf(
                    Pair("environment", "prod"),
                    Pair("extraObject", extraObject),
                    Pair("logLevel", logLevel),
                    Pair("tag", tag),
                    Pair("text", text),
                    Pair("platform", "android"),
                    Pair("release", "2.0.22"),
                    Pair("date", date),
                )
            val sdkMap =
                hashMapOf(
                    Pair("name", "acme/sdk-android"),
                    Pair("version", "2.0.22"),
                )
            val tags =
                hashMapOf(
                    Pair("category", tag),
                    Pair("AndroidVersion", Build.VERSION.SDK_INT.toString()),
                )
            // JSONObject turns the nested maps and lists into JSON objects and arrays when it is
            // built.
            val requestBody =
                JSONObject(
                    hashMapOf(
                        Pair("breadcrumbs", mutableListOf(scopeMap)),
                        Pair("environment", "prod"),
                        Pair("extra", extraObject),
                        Pair("level", logLevel),
                        Pair("logger", tag),
                        Pair("message", text),
                        // stacktrace, user non implemented
                        Pair("platform", "android"),
                        Pair("release", "2.0.22"),
                        Pair("sdk", sdkMap),
                        Pair("tags", tags),
                        Pair("timestamp", date),
                    ),
                ).toString()
            val url = URL("https://rpc.acme.example/rpc/1.1/l?source=sdk-android")
            (url.openConnection() as HttpURLConnection).run {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                try {
                    doOutput = true
                    val wr = DataOutputStream(outputStream)
                    wr.write(requestBody.toByteArray())
                    wr.flush()
                    wr.close()
                    // Reading responseCode makes the request actually go out and waits for the
                    // reply; the value is discarded.
                    responseCode
                } finally {
                    // The connection is released even when writing throws, after which the outer
                    // catch swallows the error.
                    disconnect()
                }
            }
        } catch (err: Throwable) {
            // ignore logger exception
        }
    }
}
