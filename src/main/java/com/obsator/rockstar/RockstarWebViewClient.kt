/*
 * Runs an embedded WebView for the product site. As each page starts loading, it writes the saved
 * username into the page. It logs HTTP, network and SSL failures, and decides for each link
 * whether to leave the app, sign out or download. Links to other hosts go to an outside activity.
 * Same-host links whose path has a non-.html extension go to the system DownloadManager with the
 * stored cookie. A one-shot receiver per download waits for its own completion broadcast, closes
 * the progress dialog and opens the file. Sign-out paths clear credentials and start the activity
 * class passed to the constructor.
 */
package com.obsator.rockstar

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern

/**
 * context serves as the host for dialogs, intents, receivers and Rockstar calls; credentialsClass
 * is the activity started after either sign-out path.
 */
class RockstarWebViewClient(
    private var context: AppCompatActivity,
    private var credentialsClass: Class<*>
) : WebViewClient() {
    /**
     * Read once at construction, so downloads send the cookie held at that moment, while
     * onPageStarted reads credentials again on every page.
     */
    private val usersCredentials: Rockstar.Credential? = Rockstar.getCredentials(context);

    init {
        Rockstar.setProductUrl(context);
        Rockstar.setNotificationToken { };
    }

    /**
     * Stores the logged in username in the page's localStorage as rockstarLastLoggedInUser. The username is passed
     * Base64 encoded and decoded in the page with window.atob and then from UTF-8.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon);

        val credential = Rockstar.getCredentials(context)
        if (credential != null) {
            // NO_WRAP Base64 keeps the value on one line and limited to letters, digits, +, / and
            // =, so it can sit inside a single-quoted JS literal; a username containing a quote
            // cannot end the string early.
            var encoded_username = Base64.encodeToString(credential.username.toByteArray(), Base64.NO_WRAP)

            EnvironmentLog.log("Setting rockstarLastLoggedInUser to " + credential.username, this.context);
                // The script tries setItem once; if that throws, it clears all of localStorage and
                // retries. The script's last expression, a status string, is what reaches the
                // evaluateJavascript callback.
                val javascript_to_run : String = """function internalMobileAppSetUsername() {
    try {
        localStorage.setItem('rockstarLastLoggedInUser', decodeURIComponent(escape(window.atob('$encoded_username'))));
        return "Able to set on first attempt.";
    } catch (outerError) {
        try {
            localStorage.clear();
            localStorage.setItem('rockstarLastLoggedInUser', decodeURIComponent(escape(window.atob('$encoded_username'))));
        } catch (innerError) {
            return "ERROR: Unable to set even after clearing localStorage, " + innerError;
        }
        return "Able to set on second attempt (after clearing existing storage)";
    }
}
try {
    internalMobileAppSetUsername();
} catch (functionError) {
    "ERROR: Unhandled error in the function! " + functionError;
}""";

                // The callback only logs the returned status, and nothing waits for it before the
                // page continues loading.
                if (view != null) {
                    view.evaluateJavascript(javascript_to_run) { value ->
                        EnvironmentLog.log("Set rockstarLastLoggedInUser, result was " + value, this.context);
                    }
                }
        } else {
            EnvironmentLog.warn("Not setting rockstarLastLoggedInUser, credentials were NULL", this.context);
        }
    }

     /**
      * Fires for error responses to any resource the page requests, not just the main document;
      * the default handling is kept.
      */
     override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        EnvironmentLog.warn("We have just received a http error. " + errorResponse?.statusCode + ", " + errorResponse?.reasonPhrase + " reason", this.context);

         super.onReceivedHttpError(view, request, errorResponse);

     }

    /**
     * Connection-level failures such as DNS lookups or timeouts arrive here, not in
     * onReceivedHttpError.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        EnvironmentLog.warn("code: " + error?.errorCode + " description: " + error?.description, this.context)

        super.onReceivedError(view, request, error);
    }

    /**
     * Links on the product host are handled in the app (logout and file downloads are intercepted); any other link
     * is opened in the browser.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        var uri = Uri.parse(url);
        EnvironmentLog.log("should we open a URL " + uri, this.context);

        // Hosts are compared exactly, so a null host (such as a scheme with no host) or a
        // subdomain of the product host is also sent out of the app.
        if (uri.host == null || uri.host != Rockstar.getProductUrl()) {
            EnvironmentLog.log("Path didn't match anything, open in browser! " + uri, this.context);

            var browserIntent = Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(browserIntent)

            // Returning true stops the WebView from loading the URL itself.
            return true;
        } else {
            EnvironmentLog.log("Link is within app " + uri.host, this.context);


        }

        // Checked before the download test, so the logged-out URL signs the user out even if its
        // path contains a dot.
        if (uri.path != null && uri.path == context.getString(R.string.logged_out_url)) {

            EnvironmentLog.warn("We have been logged out of the product by the server (we were asked to load the logged out URL, " + uri.path + ")", this.context);

            Rockstar.removeCredentials(context);

            // localClassName is the class name relative to the package; finding "WebContainer" in
            // it is what permits the cast.
            if (context.localClassName.indexOf("WebContainer", 0) != -1) {
                (context as WebContainer).removeBroadcastListener();
            }

            context.startActivity(Intent(context, credentialsClass));

            return true;
        }

        // We want to load the product URL so keep it here.
        // Check to see if we need to download the file (as it shouldn't open inline)
        if (uri.path != null && uri.path!!.contains(".") && !uri.path!!.endsWith(".html")) {
            EnvironmentLog.log("Path is a file to download " + uri.path, this.context);
            downloadFile(url, this.context, true, this.usersCredentials?.cookie);
            return true;
        }

        // Unlike the server-driven logout above, this path first posts to the server. Its callback
        // only logs the result, and local credentials are removed without checking it.
        if (uri.path != null && uri.path == "/public/dologout") {
            EnvironmentLog.log("We have been asked to log out of the product (someone called /public/dologout)", this.context);

            Rockstar.postData("/public/dologout", HashMap<String, String>(), context, null) { value ->
                EnvironmentLog.log("Post Result is " + value, this.context);
            };

            Rockstar.removeCredentials(context);

            if (context.localClassName.indexOf("WebContainer", 0) != -1) {
                (context as WebContainer).removeBroadcastListener();
            }

            context.startActivity(Intent(context, credentialsClass));

            return true;
        }

        // false lets the WebView load same-host pages inline.
        return false;
    }


    /**
     * Whenever a handler is supplied, the load is cancelled for any certificate error, and the
     * user sees a dialog instead of the page.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {

        EnvironmentLog.warn("SSL Error: " + error?.primaryError, this.context);
        handler?.cancel()

        AlertDialog.Builder(context).setTitle("Unable to connect")
            .setMessage("The app cannot load this content as it is not able to connect.")
            .setPositiveButton("OK") { dialog, which -> dialog.dismiss() }.show();
    }

    private fun capitaliseFilename(raw_filename: String) :String {
        // Check to see if the file contains underscores and if so remove and replace with spaces
        var filename = raw_filename.replace("_", " ");

        // To start, we take the extension and remove it, stripping it from the raw filename
        var lastDot = filename.lastIndexOf(".");
        // Example: "my_annual_report.pdf" becomes "my annual report.pdf", giving the extension
        // ".pdf" and the stem "my annual report". A name with no dot gets an empty extension.
        var extension = if (lastDot >= 0) filename.substring(lastDot) else "";

        // Remove the .extension
        var rawlength = filename.length - extension.length;
        filename = filename.substring(0, rawlength);

        // Upper-case the first letter of each word
        val pattern = Pattern.compile("\\b(\\w)")
        // \b(\w) matches the first word character after each word boundary, digits included;
        // appendReplacement copies the text between matches, and appendTail copies the rest.
        val buff = StringBuffer(filename.length)

        val matcher = pattern.matcher(filename)
        while (matcher.find()) {
            val match = matcher.group()
            matcher.appendReplacement(buff, match.uppercase(Locale.getDefault()))
        }
        matcher.appendTail(buff)
        // The extension is added back after capitalising, so it keeps its case; the example above
        // ends as "My Annual Report.pdf".
        filename = buff.append(extension).toString()

        return filename;
    }

    /**
     * openAfter decides whether a successful download is handed to Rockstar.openDownloadedFile;
     * cookies is sent as the Cookie request header.
     */
    private fun downloadFile(url: String, context: AppCompatActivity, openAfter: Boolean, cookies: String?) {
        val uri = Uri.parse(url);

        // The only caller reaches here with a non-null path containing a dot, so the path has a
        // last segment.
        val fixedFileName = capitaliseFilename(uri.lastPathSegment!!)
        val fileToWriteToPath = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fixedFileName)

        // An existing file of the same name is removed first; if that fails, only a log line is
        // written and the download still goes ahead.
        if (fileToWriteToPath.exists()) {
            if (!fileToWriteToPath.delete()) {
                EnvironmentLog.log("Error deleting existing file!", context)
            }
        }

        // The dialog also acts as a guard: once it is dismissed, the receiver ignores further
        // broadcasts.
        val progress = Rockstar.showProgressBar("Downloading", context);

        var request = DownloadManager.Request(uri)
            .addRequestHeader("Cookie", cookies)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fixedFileName)

        var manager: DownloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // Stays -1 until enqueue returns, so no real download id can match it before then.
        var enqueuedId = -1L
        var onComplete = object : BroadcastReceiver() {
            override fun onReceive(new_context: Context, intent: Intent) {
                // The receiver hears every finished download; it handles only its own, and only
                // once, while its dialog is showing.
                if (!progress.isShowing || intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != enqueuedId) {
                    return
                }

                try {
                    // Unregistering here makes the receiver fire once; the catch covers the case
                    // where it was already unregistered.
                    context.unregisterReceiver(this)
                } catch (e: IllegalArgumentException) {
                    EnvironmentLog.warn("Receiver was not registered: " + e.message, context)
                }

                progress.dismiss()

                // Equal to enqueuedId, given the check at the top of onReceive.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = manager.query(query)

                // If the cursor is empty, both branches are skipped, and the cursor is still
                // closed below.
                if (cursor.moveToFirst()) {
                    val statusColumnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    val status = cursor.getInt(statusColumnIndex)

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        if (openAfter) {
                            Rockstar.openDownloadedFile(context, fileToWriteToPath, url);
                        }
                    } else {
                        // COLUMN_REASON holds a DownloadManager error or pause code, which is only
                        // logged.
                        val reasonIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                        val reason = cursor.getInt(reasonIndex)
                        EnvironmentLog.warn("Download failed with status: $status, reason: $reason", context)
                    }
                }

                cursor.close()
            }
        }

        // From API 33 a dynamically registered receiver has to state whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }

        // The download is enqueued only after the receiver is registered, so no completion
        // broadcast can come before something is listening.
        enqueuedId = manager.enqueue(request)
    }
}
