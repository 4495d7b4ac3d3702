/*
 * Runs as a console driver rather than an assertion test. It starts the server, builds the first
 * intent, then loops. Each pass builds any app activity that was started, idles the main looper,
 * prints new dialogs and WebView URLs, and picks up the next started activity. Every event resets
 * the quiet counter, so the loop ends after 30 eventless passes of 100 ms and stops the server.
 */
package com.obsator.rockstar

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ProductServer

/**
 * The start command (see README), left out of the test run: does the host's part under Robolectric.
 * Starts the product server stand-in with -Dusers (name:password,...), launches SplashScreen with the
 * launcher intent, or with -Dlink=URL, or with the notification extras -Doutbox, -Dhash, -Dquery, then
 * runs the main looper, starting each activity the app asks for, and prints each activity started,
 * each dialog and each URL the WebView loads, until nothing has happened for three seconds.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // -Dusers=alice:secret,bob:pw gives {alice=secret, bob=pw}; an entry without a colon
        // becomes its own password.
        val users = System.getProperty("users", "alice:secret").split(",").associate { it.substringBefore(":") to it.substringAfter(":") }
        val server = ProductServer(8080, users)
        val application = RuntimeEnvironment.getApplication()
        var next: Intent? = Intent(application, SplashScreen::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A link replaces the launcher intent but is sent to SplashScreen by class, not resolved
        // through the manifest.
        System.getProperty("link")?.let { next = Intent(Intent.ACTION_VIEW, Uri.parse(it)).setClass(application, SplashScreen::class.java) }
        for (extra in listOf("OUTBOX_FK" to "outbox", "URL_HASH" to "hash", "URL_QUERY" to "query")) {
            // Extras go on whichever intent was chosen, so -Dhash=inbox adds
            // com.obsator.EXTRA_URL_HASH=inbox.
            System.getProperty(extra.second)?.let { next!!.putExtra("com.obsator.EXTRA_" + extra.first, it) }
        }
        var activity: Activity? = null
        var dialog: Any? = null
        var url: String? = null
        var quiet = 0
        while (quiet++ < 30) {
            next?.let {
                println("Activity started: ${it.component?.className ?: it}")
                // Intents for other apps, such as a browser or viewer, are only printed; activity
                // keeps pointing at the last app screen.
                if (it.component?.className?.startsWith("com.obsator.rockstar.") == true) {
                    @Suppress("UNCHECKED_CAST")
                    activity = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
                }
                quiet = 0
            }
            shadowOf(Looper.getMainLooper()).idle()
            val latest = ShadowDialog.getLatestDialog()
            // The identity check prints each dialog once, and only while it is shown.
            if (latest != null && latest !== dialog && latest.isShowing) {
                dialog = latest
                println("Dialog: " + latest.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text +
                    " | " + latest.findViewById<TextView>(android.R.id.message)?.text)
                quiet = 0
            }
            // Reads the WebView of the latest app screen; screens without one give null.
            val loaded = activity?.findViewById<WebView>(R.id.web_view)?.let { shadowOf(it).lastLoadedUrl }
            if (loaded != null && loaded != url) {
                url = loaded
                println("WebView loads: $loaded")
                quiet = 0
            }
            // Null when nothing new was started, which leaves the next pass quiet.
            next = shadowOf(application).nextStartedActivity
            Thread.sleep(100)
        }
        server.stop()
    }
}
