/*
 * Robolectric tests that drive the screens end to end against a ProductServer on port 8080. The
 * server is built fresh before each test with alice/secret and stopped after it. Helpers wrap the
 * recurring steps: until spins the main looper so answers from post's worker threads arrive,
 * started waits for the next launched activity, store writes credentials through
 * Rockstar.setCredentials, and the dialog helpers read and press the newest AlertDialog. The tests
 * cover SplashScreen's permission popups, re-checks of stored credentials, notification and
 * app-link extras, the log-in form, and WebContainer's link, download, logout and error handling.
 */
package com.obsator.rockstar

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.ProductServer

@RunWith(RobolectricTestRunner::class)
class RockstarAppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The permissions the app is expected to ask for; tests grant them to skip the request or
     * compare them with what was requested.
     */
    private val configured = arrayOf(ACCESS_FINE_LOCATION, CAMERA, POST_NOTIFICATIONS)
    private lateinit var server: ProductServer

    /**
     * A new server per test, so sessions and recorded posts never carry over between tests.
     */
    @Before fun startServer() { server = ProductServer(8080, mapOf("alice" to "secret")) }
    @After fun stopServer() = server.stop()

    /** Runs the main looper until the condition holds: network answers reach it from other threads. */
    private fun until(condition: () -> Boolean) {
        // Five-second limit; check throws IllegalStateException("timed out"), so a stuck test
        // fails instead of hanging.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle runs the Handler posts made by Rockstar.post; the sleep gives worker threads
            // time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * nextStartedActivity consumes the intent it returns, so successive calls return successive
     * launches, each waited for up to five seconds.
     */
    private fun started(): Intent { var next: Intent? = null; until { next = shadowOf(app).nextStartedActivity; next != null }; return next!! }
    private fun startedClass() = started().component?.className
    private fun splash(intent: Intent = Intent(app, SplashScreen::class.java)) = Robolectric.buildActivity(SplashScreen::class.java, intent).setup().get()
    /**
     * A separate file from Rockstar's credentials; the tests read the permission popup flags from
     * it.
     */
    private fun prefs() = app.getSharedPreferences("RockstarAppPrefs", Context.MODE_PRIVATE)
    /**
     * Registers session s1 for alice on the server and returns the matching cookie, so a
     * credential stored with it is one the server accepts.
     */
    private fun session(): String { server.sessions["s1"] = "alice"; return "rockstar_st=s1" }
    private fun store(cookie: String, password: String = "secret") = Rockstar.setCredentials(Rockstar.Credential("alice", password, cookie, "/home/alice"), app)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun title() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Idling after the click lets the dismiss listener, and whatever step it starts, run before
     * the next assertion.
     */
    private fun press() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Starts WebContainer directly with every extra set, query q=1 and hash h included; the cookie
     * rockstar_st=abc is not a session the server knows.
     */
    private fun webContainer(networkValid: Boolean = true): Pair<WebContainer, WebView> {
        val intent = Intent(app, WebContainer::class.java).putExtra("com.obsator.EXTRA_ROCKSTAR_ST", "rockstar_st=abc")
            .putExtra("com.obsator.EXTRA_LOGGED_IN_LOCATION", "/home/alice").putExtra("com.obsator.EXTRA_NETWORK_CONNECTION_VALID", networkValid)
            .putExtra("com.obsator.EXTRA_URL_HASH", "h").putExtra("com.obsator.EXTRA_URL_QUERY", "q=1")
        val activity = Robolectric.buildActivity(WebContainer::class.java, intent).setup().get()
        return activity to activity.findViewById<WebView>(R.id.web_view)!!
    }
    /**
     * The cast exposes the installed client so tests can call its callbacks directly.
     */
    private fun WebView.client() = shadowOf(this).webViewClient as RockstarWebViewClient

    /**
     * On first launch, the explanation popup lists only the configured permissions, and pressing
     * OK requests all three. Denying all three brings up the reminder before Credentials opens,
     * and both flags end up saved.
     */
    @Test fun firstLaunchExplainsRequestsThenRemindsOnce() {
        val activity = splash()
        assertEquals("App Permissions", title())
        assertTrue(listOf("Access fine location", "Camera", "Post notifications").all { message().contains(it) })
        assertFalse(message().contains("Record audio"))
        press()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(configured.toSet(), request.requestedPermissions.toSet())
        // Robolectric records the request without answering it, so the denial is delivered by
        // hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertEquals("Permissions Update", title())
        press()
        assertEquals(Credentials::class.java.name, startedClass())
        assertTrue(prefs().getBoolean("initial_permissions_educational_popup_shown", false))
        assertTrue(prefs().getBoolean("permissions_reminder_popup_shown", false))
    }

    /**
     * With both flags already set, the request still happens, but no popup appears before or after
     * the denial.
     */
    @Test fun laterLaunchRequestsWithoutPopupsOnceReminded() {
        prefs().edit().putBoolean("initial_permissions_educational_popup_shown", true).putBoolean("permissions_reminder_popup_shown", true).commit()
        val activity = splash()
        assertNull(ShadowDialog.getLatestDialog())
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(Credentials::class.java.name, startedClass())
    }

    /**
     * With everything granted, no request is made. The first-launch flag is set anyway, and the
     * reminder flag is cleared; assertFalse with default true proves it is stored as false.
     */
    @Test fun allGrantedWithNoCredentialsOpensCredentialsAskingNothing() {
        prefs().edit().putBoolean("permissions_reminder_popup_shown", true).commit()
        shadowOf(app).grantPermissions(*configured)
        val activity = splash()
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(Credentials::class.java.name, startedClass())
        assertTrue(prefs().getBoolean("initial_permissions_educational_popup_shown", false))
        assertFalse(prefs().getBoolean("permissions_reminder_popup_shown", true))
    }

    /**
     * A stored credential with an empty password leads to the log-in form even though its session
     * is valid.
     */
    @Test fun storedEmptyPasswordOpensCredentials() {
        shadowOf(app).grantPermissions(*configured)
        store(session(), password = "")
        splash()
        assertEquals(Credentials::class.java.name, startedClass())
    }

    /**
     * A stored cookie the server knows leads straight to WebContainer, with the stored values as
     * extras. The device details posted under session s1 have to carry a non-empty notification
     * token.
     */
    @Test fun storedCookiePostsDeviceDetailsThenOpensWebContainer() {
        shadowOf(app).grantPermissions(*configured)
        store(session())
        splash()
        val next = started()
        assertEquals(WebContainer::class.java.name, next.component?.className)
        assertEquals("rockstar_st=s1", next.getStringExtra("com.obsator.EXTRA_ROCKSTAR_ST"))
        assertEquals("/home/alice", next.getStringExtra("com.obsator.EXTRA_LOGGED_IN_LOCATION"))
        assertTrue(next.getBooleanExtra("com.obsator.EXTRA_NETWORK_CONNECTION_VALID", false))
        assertTrue(server.deviceDetails["s1"]!!["notification_token"]!!.isNotEmpty())
    }

    @Test fun postDataAnswersFalseWhenRefusedOrServerGone() {
        val answers = mutableListOf<Boolean>()
        // With no stored credentials there is no cookie and the answer is not 2xx; the one-second
        // timeout keeps the second post, against the stopped server, short.
        Rockstar.postData("/public/rockstar/store_mobile_device_details", HashMap(), app, 1) { answers += it }
        until { answers.size == 1 }
        server.stop()
        Rockstar.postData("/public/rockstar/store_mobile_device_details", HashMap(), app, 1) { answers += it }
        until { answers.size == 2 }
        assertEquals(listOf(false, false), answers)
        // Replaces the stopped server so stopServer has a running one to stop.
        server = ProductServer(8080, emptyMap())
    }

    /**
     * An empty stored cookie makes the app log in again with the stored password. The new cookie
     * has to name a server session for alice and replace the stored one.
     */
    @Test fun storedPasswordWithoutCookieIsCheckedAgainAndStored() {
        shadowOf(app).grantPermissions(*configured)
        store("")
        splash()
        val next = started()
        assertEquals(WebContainer::class.java.name, next.component?.className)
        val cookie = next.getStringExtra("com.obsator.EXTRA_ROCKSTAR_ST")!!
        assertEquals("alice", server.sessions[cookie.substringAfter("rockstar_st=")])
        assertEquals(cookie, Rockstar.getCredentials(app)!!.cookie)
    }

    @Test fun refusedRecheckShowsErrorThenCredentials() {
        shadowOf(app).grantPermissions(*configured)
        store("", password = "wrong")
        splash()
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The server's refusal text differs from Rockstar's fallback message, so this also shows
        // that the error body is read.
        assertEquals("The username or password is incorrect.", message())
        press()
        assertEquals(Credentials::class.java.name, startedClass())
    }

    /**
     * The outbox extra makes the app report the notification as read. The hash and query reach
     * WebContainer unchanged, and the status post must not include the password.
     */
    @Test fun tappedNotificationPostsReadStatusAndPassesThePage() {
        shadowOf(app).grantPermissions(*configured)
        store(session())
        splash(Intent(app, SplashScreen::class.java).putExtra("com.obsator.EXTRA_OUTBOX_FK", "42")
            .putExtra("com.obsator.EXTRA_URL_HASH", "inbox").putExtra("com.obsator.EXTRA_URL_QUERY", "id=42"))
        val next = started()
        assertEquals("inbox", next.getStringExtra("com.obsator.EXTRA_URL_HASH"))
        assertEquals("id=42", next.getStringExtra("com.obsator.EXTRA_URL_QUERY"))
        until { server.notificationStatus["42"]?.get("status") == "read" }
        assertFalse("password" in server.notificationStatus["42"]!!)
    }

    @Test fun appLinkOpensTheAppAtItsPage() {
        shadowOf(app).grantPermissions(*configured)
        store(session())
        // The page's hash and query travel as URL parameters; a%3D1 arrives in the extra decoded
        // as a=1.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8080/public/rockstar/app_link_redirect?mobile_app_page_hash=h1&mobile_app_page_query=a%3D1"))
            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        // Resolving through the package manager checks that the manifest's intent filter routes
        // this link to SplashScreen.
        link.component = link.resolveActivity(app.packageManager)
        assertEquals(SplashScreen::class.java.name, link.component?.className)
        splash(link)
        val next = started()
        assertEquals("h1", next.getStringExtra("com.obsator.EXTRA_URL_HASH"))
        assertEquals("a=1", next.getStringExtra("com.obsator.EXTRA_URL_QUERY"))
    }

    /**
     * A full log-in through the form: the stored cookie must equal the one handed to WebContainer,
     * and the form finishes.
     */
    @Test fun credentialsScreenLogsInStoresAndOpensWebContainer() {
        val activity = Robolectric.buildActivity(Credentials::class.java).setup().get()
        activity.findViewById<EditText>(R.id.username)!!.setText("alice")
        activity.findViewById<EditText>(R.id.password)!!.setText("secret")
        activity.findViewById<TextView>(R.id.log_in)!!.performClick()
        val next = started()
        assertEquals(WebContainer::class.java.name, next.component?.className)
        assertEquals("/home/alice", next.getStringExtra("com.obsator.EXTRA_LOGGED_IN_LOCATION"))
        assertEquals(next.getStringExtra("com.obsator.EXTRA_ROCKSTAR_ST"), Rockstar.getCredentials(app)!!.cookie)
        assertTrue(activity.isFinishing)
    }

    /**
     * An empty password shows the local message without contacting the server. A wrong password
     * shows the server's text, stores nothing and leaves no session.
     */
    @Test fun credentialsScreenReportsEmptyFieldAndRefusal() {
        val activity = Robolectric.buildActivity(Credentials::class.java).setup().get()
        activity.findViewById<EditText>(R.id.username)!!.setText("alice")
        activity.findViewById<TextView>(R.id.log_in)!!.performClick()
        assertEquals("Please enter your username and password.", message())
        press()
        activity.findViewById<EditText>(R.id.password)!!.setText("wrong")
        activity.findViewById<TextView>(R.id.log_in)!!.performClick()
        // Polled, because the refusal arrives from the worker thread through the main looper.
        until { title() == "Error" && message() == "The username or password is incorrect." }
        assertNull(Rockstar.getCredentials(app))
        assertTrue(server.sessions.isEmpty())
    }

    @Test fun webContainerLoadsLoggedInLocationWithCookieAndClient() {
        val (_, webView) = webContainer()
        assertEquals("http://localhost:8080/home/alice?q=1#h", shadowOf(webView).lastLoadedUrl)
        // The cookie was set for the bare product URL, and CookieManager returns it for a path on
        // the same host.
        assertEquals("rockstar_st=abc", CookieManager.getInstance().getCookie("http://localhost:8080/home/alice"))
        assertTrue(shadowOf(webView).webViewClient is RockstarWebViewClient)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
    }

    /**
     * External http and mailto links go to a browser intent and are consumed (true); product
     * pages, even a static help page, stay in the WebView (false).
     */
    @Test fun linksOffTheProductOpenTheBrowserAndItsPagesStay() {
        val (_, webView) = webContainer()
        for (url in listOf("https://example.org/page", "mailto:someone@example.org")) {
            assertTrue(webView.client().shouldOverrideUrlLoading(webView, url))
            val browser = started()
            assertEquals(Intent.ACTION_VIEW to url, browser.action to browser.dataString)
        }
        assertFalse(webView.client().shouldOverrideUrlLoading(webView, "http://localhost:8080/home/alice/page"))
        assertFalse(webView.client().shouldOverrideUrlLoading(webView, "http://localhost:8080/help/guide.html"))
    }

    /**
     * Started offline so the connectivity receiver is registered. The logged-out page has to clear
     * credentials, unregister the receiver and return to Credentials.
     */
    @Test fun loggedOutPageEndsTheSessionAndStopsListening() {
        store(session())
        val (_, webView) = webContainer(networkValid = false)
        val connectivity = Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        assertTrue(shadowOf(app).hasReceiverForIntent(connectivity))
        assertTrue(webView.client().shouldOverrideUrlLoading(webView, "http://localhost:8080/public/logged_out"))
        assertNull(Rockstar.getCredentials(app))
        assertFalse(shadowOf(app).hasReceiverForIntent(connectivity))
        assertEquals(Credentials::class.java.name, startedClass())
    }

    /**
     * dologout is intercepted like the logged-out page, and the server session ends as well, which
     * is waited for because it happens asynchronously.
     */
    @Test fun dologoutEndsTheSessionOnTheServer() {
        store(session())
        val (_, webView) = webContainer()
        assertTrue(webView.client().shouldOverrideUrlLoading(webView, "http://localhost:8080/public/dologout"))
        assertNull(Rockstar.getCredentials(app))
        assertEquals(Credentials::class.java.name, startedClass())
        until { server.sessions.isEmpty() }
    }

    /**
     * A file link becomes a DownloadManager request with the session cookie and a tidied name.
     * annual_report.v2.pdf becomes Annual Report.V2.pdf: underscores turn into spaces and each
     * dot-separated part is capitalised.
     */
    @Test fun fileLinkDownloadsWithCookieThenOpensInAViewer() {
        store(session())
        val (_, webView) = webContainer()
        assertTrue(webView.client().shouldOverrideUrlLoading(webView, "http://localhost:8080/files/annual_report.v2.pdf"))
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "rockstar_st=s1" })
        assertTrue(request.destination.path!!.endsWith("/Download/Annual Report.V2.pdf"))
        assertEquals("Downloading", title())
        // The status is set and the completion broadcast sent by hand, playing the system's part.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog().isShowing)
        val viewer = started()
        assertEquals("application/pdf", viewer.type)
        // The viewer gets a FileProvider content URI with the space encoded as %20, and the type
        // comes from the pdf extension.
        assertEquals("content://com.dalrilio.samplecustomer.fileprovider/downloads/Annual%20Report.V2.pdf", viewer.dataString)
    }

    /**
     * quarterly_report has no dot, so the whole name becomes Quarterly Report; the dot in files.d
     * belongs to the path, not the name.
     */
    @Test fun downloadNameWithoutDotIsCapitalisedWhole() {
        val (_, webView) = webContainer()
        assertTrue(webView.client().shouldOverrideUrlLoading(webView, "http://localhost:8080/files.d/quarterly_report"))
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertTrue(request.destination.path!!.endsWith("/Download/Quarterly Report"))
    }

    /**
     * On page start the stored username is written to localStorage, passed in as Base64 so any
     * characters survive the JavaScript string.
     */
    @Test fun pageStartPutsTheUsernameInLocalStorage() {
        store(session())
        val (_, webView) = webContainer()
        webView.client().onPageStarted(webView, "http://localhost:8080/home/alice", null)
        val encoded = Base64.encodeToString("alice".toByteArray(), Base64.NO_WRAP)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("localStorage.setItem('rockstarLastLoggedInUser', decodeURIComponent(escape(window.atob('$encoded'))))"))
    }

    /**
     * An SSL error has to cancel the load and show the "Unable to connect" dialog; an HTTP error
     * is only logged, with its status and reason, under the WebContainer tag.
     */
    @Test fun sslErrorCancelsAndSaysUnableToConnectAndHttpErrorsAreLogged() {
        val (_, webView) = webContainer()
        var cancelled = false
        webView.client().onReceivedSslError(webView, object : SslErrorHandler() { override fun cancel() { cancelled = true } }, null)
        assertTrue(cancelled)
        assertEquals("Unable to connect", title())
        webView.client().onReceivedHttpError(webView, null, WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertTrue(ShadowLog.getLogsForTag("WebContainer").any { it.msg.contains("404, Not Found") })
    }
}
