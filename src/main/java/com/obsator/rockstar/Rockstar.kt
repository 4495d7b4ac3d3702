/*
 * Keeps process-wide state in one object: the product host, set by setProductUrl, and the push
 * token, set by setNotificationToken and sent by postData. Credentials live in a private
 * SharedPreferences file under four keys. areCredentialsValid and postData both go through post,
 * which opens an HttpURLConnection on a new thread, lets a per-call reader turn the response into
 * a value, and delivers that value on the main looper. A token fetched after a postData call is
 * not in that call's fields, so setNotificationToken has to answer first for the token to be sent.
 */
package com.obsator.rockstar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.dalrilio.dalrilio.BuildConfig
import stubs.PushService
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * What the screens share: the product's address, the stored credentials, posts to the product (off
 * the main thread, answered on it), permission requests and dialogs.
 */
object Rockstar {

    /**
     * cookie holds only the name=value part of Set-Cookie; loggedInLocation is the redirect's
     * Location as received, such as /home/alice, which WebContainer appends to the product URL.
     */
    class Credential(val username: String, val password: String, val cookie: String, val loggedInLocation: String)

    private const val PREFS_NAME = "RockstarCredentials"
    private var productHost: String? = null
    /**
     * Null until a token arrives; postData then sends an empty notification_token.
     */
    private var notificationToken: String? = null

    fun setProductUrl(context: Context) {
        productHost = Uri.parse(context.getString(R.string.product_url)).host
    }

    /** The product's host, which links are compared with. */
    fun getProductUrl(): String? = productHost

    /**
     * A missing username means nothing is stored and gives null; the other keys fall back to empty
     * strings, so a stored credential can carry an empty cookie or password.
     */
    fun getCredentials(context: Context): Credential? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val username = prefs.getString("username", null) ?: return null
        return Credential(username, prefs.getString("password", "")!!, prefs.getString("cookie", "")!!,
            prefs.getString("logged_in_location", "")!!)
    }

    fun setCredentials(credential: Credential, context: Context): Boolean {
        // commit writes synchronously and returns whether it succeeded, so a getCredentials right
        // after sees all four values.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("username", credential.username)
            .putString("password", credential.password)
            .putString("cookie", credential.cookie)
            .putString("logged_in_location", credential.loggedInLocation)
            .commit()
    }

    fun removeCredentials(context: Context) {
        // clear removes every key in this file, not only the four written above; apply finishes
        // the write in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Logs in with the product. Its redirect gives the logged-in location and its Set-Cookie the
     * session; any other answer is a refusal, whose text (if any) is handed to onError.
     */
    fun areCredentialsValid(username: String, password: String, context: Context, showProgress: Boolean,
                            onSuccess: (Credential) -> Unit, onError: (String) -> Unit) {
        // Shown before the request starts and dismissed in the result callback, whatever the
        // answer.
        val progress = if (showProgress) showProgressBar("Logging in", context) else null
        // No cookie and default timeouts; the reader runs on the worker thread and returns either
        // a Credential or a message string.
        post("/public/dologin", mapOf("username" to username, "password" to password), null, context, null, { connection ->
            val location = connection.getHeaderField("Location")
            // Attributes after the first semicolon are dropped: "rockstar_st=s1; Path=/" becomes
            // "rockstar_st=s1".
            val cookie = connection.getHeaderField("Set-Cookie")?.substringBefore(';')
            // Any 3xx with both headers counts as success; a 2xx answer, or a redirect without a
            // cookie, goes to the else branch.
            if (connection.responseCode / 100 == 3 && location != null && cookie != null) {
                Credential(username, password, cookie, location)
            } else {
                // errorStream is non-null only for an error status, so other answers, and bodies
                // of only whitespace, fall back to the fixed message.
                connection.errorStream?.bufferedReader()?.readText()?.trim()
                    .takeUnless { it.isNullOrEmpty() } ?: "The username or password was not accepted."
            }
        }) { answer ->
            progress?.dismiss()
            // Null comes from post's IOException branch, which keeps a connection failure apart
            // from a refusal.
            when (answer) {
                is Credential -> onSuccess(answer)
                is String -> onError(answer)
                else -> onError("Unable to connect to the server. Please check your connection and try again.")
            }
        }
    }

    /** Posts the fields and the device's details with the session cookie; the callback gets true for a 2xx answer. */
    fun postData(path: String, params: HashMap<String, String>, context: Context, timeoutSeconds: Int?, callback: (Boolean) -> Unit) {
        // Map plus map: on a duplicate key the device fields replace the caller's params.
        val fields = params + mapOf(
            "notification_token" to notificationToken.orEmpty(),
            "device_model" to Build.MODEL,
            "os_version" to Build.VERSION.RELEASE,
            "app_id" to BuildConfig.APPLICATION_ID,
            "app_version" to BuildConfig.VERSION_NAME)
        // The cookie is read from storage at call time; with nothing stored the post has no Cookie
        // header. A null result from a failed connection becomes false through == true.
        post(path, fields, getCredentials(context)?.cookie, context, timeoutSeconds, { it.responseCode / 100 == 2 }) { callback(it == true) }
    }

    /** Reads the answer off the main thread and hands what was read, or null when there was none, to onResult on it. */
    private fun post(path: String, fields: Map<String, String>, cookie: String?, context: Context, timeoutSeconds: Int?,
                     read: (HttpURLConnection) -> Any, onResult: (Any?) -> Unit) {
        // The full product_url string is used, not productHost, so scheme and port are kept.
        val url = URL(context.getString(R.string.product_url) + path)
        // Form-encodes each pair and joins them with &: {"a b": "1&2"} becomes a+b=1%262.
        val body = fields.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
        // Each call gets its own new thread, so the network work never blocks the main looper.
        thread {
            val result = try {
                val connection = url.openConnection() as HttpURLConnection
                // Redirects are not followed, so the log-in's 3xx, with its Location and
                // Set-Cookie, reaches the reader.
                connection.instanceFollowRedirects = false
                // Seconds to milliseconds: 1 becomes 1000 ms for both connect and read; null keeps
                // the platform defaults.
                timeoutSeconds?.let { connection.connectTimeout = it * 1000; connection.readTimeout = it * 1000 }
                connection.requestMethod = "POST"
                connection.doOutput = true
                if (!cookie.isNullOrEmpty()) connection.setRequestProperty("Cookie", cookie)
                // Writing the body sends the request; the reader's call to responseCode then waits
                // for the answer.
                connection.outputStream.use { it.write(body.toByteArray()) }
                read(connection).also { connection.disconnect() }
            } catch (e: IOException) {
                // Any IOException, a timeout or a refused connection included, is logged and
                // becomes null.
                EnvironmentLog.warn("Posting to $path failed: $e", context)
                null
            }
            // Posting to the main looper makes onResult, and the UI work callers do in it, run on
            // the main thread.
            Handler(Looper.getMainLooper()).post { onResult(result) }
        }
    }

    /** Keeps this device's push token for postData, then calls the callback, token or not. */
    fun setNotificationToken(callback: () -> Unit) {
        // The callback runs whether or not a token came; a null token leaves any earlier one in
        // place.
        PushService.fetchToken { token ->
            if (token != null) notificationToken = token
            callback()
        }
    }

    /** Asks the system through the activity's result registry; onSuccess gets each permission's answer. */
    fun requestPermissions(activity: AppCompatActivity, onSuccess: (Map<String, Boolean>) -> Unit, permissions: HashMap<String, String>) {
        // lateinit lets the result lambda refer to the launcher that the same statement creates.
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        // Registered under one fixed key on every call; the launcher unregisters itself on the
        // first answer, so the registration lasts only for that request.
        launcher = activity.activityResultRegistry.register("rockstar_permissions", ActivityResultContracts.RequestMultiplePermissions()) { answer ->
            launcher.unregister()
            onSuccess(answer)
        }
        // Only the map's keys are requested; its values are not used here.
        launcher.launch(permissions.keys.toTypedArray())
    }

    fun startDevelopersServices(activity: Activity, intent: Intent) {
        // Bit test on the manifest's debuggable flag: WebView remote debugging is turned on only
        // in debuggable builds.
        if (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // Logs the intent and the names of its extras, not their values.
        EnvironmentLog.log("Started with $intent, extras ${intent.extras?.keySet()}", activity)
    }

    fun hideTitleBar(activity: AppCompatActivity) {
        activity.supportActionBar?.hide()
    }

    fun showErrorAlert(message: String, context: Context, onDismiss: () -> Unit) {
        // Not cancelable, so only OK closes it; onDismiss runs after the dismissal, which lets
        // callers chain the next step there.
        AlertDialog.Builder(context).setTitle("Error").setMessage(message)
            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            .setOnDismissListener { onDismiss() }
            .setCancelable(false)
            .show()
    }

    fun showProgressBar(title: String, context: Context): AlertDialog {
        // Not cancelable, so the caller has to keep the returned dialog and dismiss it.
        return AlertDialog.Builder(context).setTitle(title).setView(ProgressBar(context)).setCancelable(false).show()
    }

    /** Opens a downloaded file in a viewer, through the app's FileProvider, with the MIME type of its extension. */
    fun openDownloadedFile(context: Context, file: File, url: String) {
        EnvironmentLog.log("Opening $file, downloaded from $url", context)
        // The authority is the package name plus .fileprovider; getUriForFile throws
        // IllegalArgumentException for a file outside the paths that provider is configured for.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        // The read grant lets the chosen viewer open the content URI.
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
