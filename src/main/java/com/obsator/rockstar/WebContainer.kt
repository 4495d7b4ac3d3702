/*
 * Builds the WebView session from the starting intent's extras. It seeds CookieManager with the
 * session cookie for the product URL, installs RockstarWebViewClient with Credentials as its class
 * argument, and loads the product URL plus the logged-in location, query and hash. When the
 * network-valid extra is false, it reads from the cache and registers a connectivity receiver.
 * That receiver switches back to the network once. removeBroadcastListener, which the receiver and
 * onDestroy both call, unregisters the receiver at most once.
 */
package com.obsator.rockstar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the product in a WebView with the session cookie, from the logged-in location. Started with no
 * valid network connection, it shows cached pages and reloads from the network once a connection is back.
 */
class WebContainer : AppCompatActivity() {

    /**
     * Non-null only while registered; removeBroadcastListener relies on this so it never
     * unregisters twice.
     */
    private var connectivityReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_container)
        val webView = findViewById<WebView>(R.id.web_view)!!
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        val productUrl = getString(R.string.product_url)
        // Set before the first load, so that request already carries the cookie, a name=value pair
        // such as rockstar_st=s1.
        CookieManager.getInstance().setCookie(productUrl, intent.getStringExtra("com.obsator.EXTRA_ROCKSTAR_ST"))
        webView.webViewClient = RockstarWebViewClient(this, Credentials::class.java)

        // A missing extra counts as valid, so only an explicit false turns on cache mode.
        if (!intent.getBooleanExtra("com.obsator.EXTRA_NETWORK_CONNECTION_VALID", true)) {
            webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            connectivityReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    if (connectivity.activeNetworkInfo?.isConnected == true) {
                        // Unregistered before reloading, so a burst of connectivity broadcasts
                        // reloads only once.
                        removeBroadcastListener()
                        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                        webView.reload()
                    }
                }
            }
            registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }

        val query = intent.getStringExtra("com.obsator.EXTRA_URL_QUERY")
        val hash = intent.getStringExtra("com.obsator.EXTRA_URL_HASH")
        webView.loadUrl(productUrl + intent.getStringExtra("com.obsator.EXTRA_LOGGED_IN_LOCATION").orEmpty() +
            (if (query != null) "?$query" else "") + (if (hash != null) "#$hash" else ""))
    }

    /** Stops listening for connectivity changes; does nothing when not listening. */
    fun removeBroadcastListener() {
        connectivityReceiver?.let { unregisterReceiver(it) }
        connectivityReceiver = null
    }

    override fun onDestroy() {
        // Unregisters the receiver if the connection never came back while the screen was open.
        removeBroadcastListener()
        super.onDestroy()
    }
}
