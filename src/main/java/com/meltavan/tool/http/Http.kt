/*
 * Runs each POST on a new thread and hands the parsed answer back on the main thread. The caller's
 * block builds the request on the calling thread before that thread starts. post sends the form
 * fields URL-encoded; postjson sends jsonParam, or else params as a JSON object.
 */
package com.meltavan.tool.http

import android.os.Handler
import android.os.Looper
import com.meltavan.tool.loge
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The JSON answer: objects as maps, arrays as ArrayList. */
typealias SuccessData = Map<String, Any?>

/** Posts off the main thread; success (or fail, on any error) runs on the main thread. */
object Http {
    fun post(block: Builder.() -> Unit) = send(Builder().apply(block), false)

    fun postjson(block: Builder.() -> Unit) = send(Builder().apply(block), true)

    private fun send(request: Builder, json: Boolean) = Thread {
        val answer = try {
            // With neither jsonParam nor params set, the body is {}. In form bodies, values are
            // encoded but keys are not.
            val body = if (json) request.jsonParam ?: JSONObject(request.params ?: emptyMap<String, Any>()).toString()
            else request.form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
            val connection = URL(request.url).openConnection() as HttpURLConnection
            // doOutput makes HttpURLConnection send POST instead of GET.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type",
                    if (json) "application/json;charset=UTF-8" else "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray()) }
            // An error status makes inputStream throw, and a reply that is not a JSON object fails
            // here too; both end in fail.
            toMap(JSONObject(connection.inputStream.reader().readText()))
        } catch (e: Exception) {
            loge("${request.url}: $e", "Http")
            null
        }
        Handler(Looper.getMainLooper()).post {
            if (answer != null) request.success?.invoke(answer) else request.fail?.invoke()
        }
    }.start()

    private fun toValue(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> ArrayList((0 until value.length()).map { toValue(value.get(it)) })
        // JSONObject.NULL becomes a plain null, so callbacks see no org.json types.
        JSONObject.NULL -> null
        else -> value
    }

    private fun toMap(json: JSONObject): SuccessData = json.keys().asSequence().associateWith { toValue(json.get(it)) }
}
