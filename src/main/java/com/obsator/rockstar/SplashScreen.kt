/*
 * Launch activity that collects the runtime permissions described by reason strings in the
 * resources and then routes the user to either the credentials screen or the web container.
 * onCreate fills the permission map, and initiatePermissionFlow then waits for the callback given
 * to Rockstar.setNotificationToken. From there it may show an educational dialog, request the
 * missing permissions, and show a one-time reminder before calling loadApp. Two SharedPreferences
 * flags carry dialog state across launches. The appLoadInitiated field makes sure that the several
 * paths ending in loadApp lead to only one navigation per activity instance.
 */
package com.obsator.rockstar

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.Locale

class SplashScreen : AppCompatActivity() {

    /**
     * Keys are Android permission names and values are the reason text shown to the user. A
     * permission whose reason string is empty is left out entirely, so it is never checked,
     * explained or requested.
     */
    private val allConfiguredPermissions = HashMap<String, String>() // Stores all permissions defined in strings.xml and their reasons
    /**
     * Set to true by the first loadApp call that gets past the guard. The Rockstar callback,
     * onRequestPermissionsResult and the reminder dialog button can each reach loadApp, and this
     * flag turns every call after the first into a no-op.
     */
    private var appLoadInitiated = false

    companion object {
        private const val PREFS_NAME = "RockstarAppPrefs"
        private const val KEY_INITIAL_PERMISSIONS_EDUCATIONAL_POPUP_SHOWN = "initial_permissions_educational_popup_shown"
        private const val KEY_PERMISSIONS_REMINDER_POPUP_SHOWN = "permissions_reminder_popup_shown"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("SplashScreen", "onCreate called.")
        Rockstar.setProductUrl(this)
        Rockstar.hideTitleBar(this)
        setContentView(R.layout.activity_splash_screen)

        appLoadInitiated = false // Reset load status
        // Must run before initiatePermissionFlow, because the flow decides everything from the
        // contents of this map.
        populateAllConfiguredPermissions()

        initiatePermissionFlow()
    }

    private fun populateAllConfiguredPermissions() {
        // Clearing first means the map holds exactly the permissions whose reason strings are
        // currently non-empty.
        allConfiguredPermissions.clear()
        getString(R.string.calendar_access_reason).takeIf { it.isNotEmpty() }?.let { allConfiguredPermissions[android.Manifest.permission.WRITE_CALENDAR] = it }
        getString(R.string.location_access_reason).takeIf { it.isNotEmpty() }?.let { allConfiguredPermissions[android.Manifest.permission.ACCESS_FINE_LOCATION] = it }
        // Both audio permissions share one reason, so the educational dialog lists them as two
        // entries with the same text.
        getString(R.string.record_audio_access_reason).takeIf { it.isNotEmpty() }?.let {
            allConfiguredPermissions[android.Manifest.permission.RECORD_AUDIO] = it
            allConfiguredPermissions[android.Manifest.permission.MODIFY_AUDIO_SETTINGS] = it
        }
        getString(R.string.camera_access_reason).takeIf { it.isNotEmpty() }?.let { allConfiguredPermissions[android.Manifest.permission.CAMERA] = it }
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions it is
        // never added, even if its reason string is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getString(R.string.post_notification_reason).takeIf { it.isNotEmpty() }?.let { allConfiguredPermissions[android.Manifest.permission.POST_NOTIFICATIONS] = it }
        }
        Log.d("SplashScreen", "All configured permissions populated: ${allConfiguredPermissions.keys}")
    }

    private fun initiatePermissionFlow() {
        Log.d("SplashScreen", "initiatePermissionFlow called.")
        // All remaining steps, including the permission checks and loadApp, run inside this
        // callback rather than directly in onCreate.
        Rockstar.setNotificationToken {
            Log.d("SplashScreen", "Rockstar.setNotificationToken callback invoked.")
            // Exact string comparison: any value other than the literal "true" leaves lock task
            // mode off.
            if (getString(R.string.lock_application_on_start) == "true") {
                startLockTask()
            }
            // The map is empty when every reason string is empty, or when only the notification
            // reason is set on a device below API 33.
            if (allConfiguredPermissions.isEmpty()) {
                Log.d("SplashScreen", "No permissions configured. Proceeding to loadApp.")
                loadApp()
                return@setNotificationToken
            }

            // needed holds only the configured permissions not yet granted. allGranted is true
            // exactly when needed is empty.
            val (actuallyNeeded, allGranted) = getActuallyNeededPermissions()
            if (allGranted) {
                Log.d("SplashScreen", "All required permissions already granted. Loading app.")
                // Everything is already granted, so the educational popup is no longer needed
                if (!getInitialEducationalPopupShown()) setInitialEducationalPopupShown(true)
                setReminderPopupShown(false) // Reset reminder flag as all are good
                loadApp()
            } else {
                // If initial educational popup HASN'T been shown yet, show it.
                if (!getInitialEducationalPopupShown()) {
                    Log.d("SplashScreen", "Initial educational popup has not been shown. Displaying it.")
                    // The dialog cannot be cancelled, so Continue is the only way forward. The
                    // flag is stored only after Continue, so if the activity dies while the dialog
                    // is open, the dialog appears again on the next launch.
                    showInitialEducationalPopup {
                        Log.d("SplashScreen", "Educational popup 'Continue' clicked. Proceeding to request actual permissions.")
                        setInitialEducationalPopupShown(true) // Mark that educational popup was shown
                        requestActualPermissions(actuallyNeeded)
                    }
                } else {
                    // Educational popup was already shown, directly request actually needed permissions
                    Log.d("SplashScreen", "Initial educational popup already shown. Requesting actual permissions directly.")
                    requestActualPermissions(actuallyNeeded)
                }
            }
        }
    }

    /**
     * Checks all configured permissions and returns a map of those that need to be requested,
     * along with a boolean indicating if all configured permissions are already granted.
     */
    private fun getActuallyNeededPermissions(): Pair<HashMap<String, String>, Boolean> {
        // Example: with CAMERA granted and RECORD_AUDIO denied, the result is ({RECORD_AUDIO: its
        // reason}, false). With an empty configured map the loop never runs, and the result is
        // (empty map, true).
        val needed = HashMap<String, String>()
        var allGranted = true
        for ((permission, reason) in allConfiguredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needed[permission] = reason
                allGranted = false
            }
        }
        return Pair(needed, allGranted)
    }

    /**
     * Handles the actual request to the system for the given map of permissions.
     * If the map is empty, it directly proceeds to load the app.
     */
    private fun requestActualPermissions(permissionsToRequest: Map<String, String>) {
        if (permissionsToRequest.isEmpty()) {
            Log.d("SplashScreen", "No permissions actually need to be requested. Loading app.")
            loadApp()
            return
        }

        Log.d("SplashScreen", "Requesting actual permissions: ${permissionsToRequest.keys}")
        // The success lambda re-checks permissions itself instead of relying on what the request
        // returned. The map is handed over as a fresh HashMap copy.
        Rockstar.requestPermissions(this, {
            // onSuccessCallback for Rockstar.requestPermissions
            Log.d("SplashScreen", "Rockstar.requestPermissions success callback. Re-evaluating.")
            // Re-reading the live permission state means a partial grant still leaves the denied
            // entries in stillMissing.
            val (stillMissing, allNowGranted) = getActuallyNeededPermissions()
            if (allNowGranted) {
                Log.d("SplashScreen", "Rockstar success callback: All permissions confirmed granted. Loading app.")
                setReminderPopupShown(false) // Reset reminder flag
                loadApp()
            } else {
                Log.d("SplashScreen", "Rockstar success callback: Some permissions still missing.")
                // The reminder needs the educational flag set and the reminder flag unset. The
                // reminder flag is persisted, so after one reminder no further reminder appears
                // until some run finds every permission granted and resets the flag.
                if (getInitialEducationalPopupShown() && stillMissing.isNotEmpty() && !getReminderPopupShown()) {
                    showMissedPermissionsReminderPopup(stillMissing)
                } else {
                    // The appLoadInitiated guard absorbs this call if onRequestPermissionsResult
                    // has already loaded the app.
                    loadApp() // Proceed even if not all granted, after initial education/reminder logic
                }
            }
        }, HashMap(permissionsToRequest)) // Pass a new map instance
    }

    private fun showInitialEducationalPopup(onContinue: () -> Unit) {
        // Showing a dialog on a finishing or destroyed activity can fail, so this returns early.
        // In that case onContinue is not invoked.
        if (isFinishing || isDestroyed) return
        val message = StringBuilder()
        message.append("To provide you with the best experience, the app may request the following permissions:<br/><br/>")
        // Name derivation example: "android.permission.WRITE_CALENDAR" becomes "WRITE_CALENDAR",
        // then "WRITE CALENDAR", then "write calendar", then "Write calendar". The reason is
        // appended as-is, so any HTML tags in it are interpreted by Html.fromHtml.
        allConfiguredPermissions.forEach { (permission, reason) ->
            val permissionName = permission.substringAfterLast('.').replace("_", " ")
                .lowercase(Locale.getDefault()).capitalize(Locale.getDefault())
            message.append("<b>$permissionName</b><br/>")
            message.append("$reason<br/><br/>")
        }
        message.append("We only use these permissions for the purposes listed above - nothing else.<br/>")
        message.append("You can manage these permissions at any time in App Settings > Permissions.")
        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24. Older
        // devices use the single-argument form.
        val spannedMessage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(message.toString(), Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(message.toString())
        AlertDialog.Builder(this)
            .setTitle("App Permissions")
            .setMessage(spannedMessage)
            .setPositiveButton("Continue") { dialog, _ ->
                dialog.dismiss()
                onContinue()
            }
            .setCancelable(false)
            .show()
    }

    private fun showMissedPermissionsReminderPopup(missedPermissions: Map<String, String>) {
        // Both callers check that the map is non-empty before calling, so the empty-map return
        // does not arise from them.
        if (isFinishing || isDestroyed || missedPermissions.isEmpty()) return
        Log.d("SplashScreen", "Showing MissedPermissionsReminderPopup for: ${missedPermissions.keys}")
        // Unlike the educational dialog, this message is plain text. It lists only the derived
        // permission names, one bullet per line, and omits the reasons.
        val message = StringBuilder("Some permissions were not granted. You can enable them later for full functionality:\n\n")
        missedPermissions.forEach { (permission, _) ->
            val permissionName = permission.substringAfterLast('.').replace("_", " ")
                .lowercase(Locale.getDefault()).capitalize(Locale.getDefault())
            message.append("• $permissionName\n")
        }
        message.append("\nTo manage these, please go to your phone's App Settings > Permissions.")

        AlertDialog.Builder(this)
            .setTitle("Permissions Update")
            .setMessage(message.toString())
            .setPositiveButton("Okay") { dialog, _ ->
                dialog.dismiss()
                // The flag is stored before loadApp, so a later denial in this or a future launch
                // skips the reminder and loads straight away.
                setReminderPopupShown(true) // Mark that this reminder has been shown
                loadApp() // Proceed to load the app
            }
            .setCancelable(false)
            .show()
    }

    /**
     * requestCode is not checked, so any permission result delivered to this activity is handled
     * here. Together with the Rockstar success callback this can call loadApp twice, and
     * appLoadInitiated lets only the first call proceed.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d("SplashScreen", "onRequestPermissionsResult called.")
        var allGranted = true
        val deniedAfterRequest = HashMap<String, String>()

        permissions.forEachIndexed { index, perm ->
            if (grantResults.getOrNull(index) == PackageManager.PERMISSION_DENIED) {
                allGranted = false
                // The fallback text fills the map value only. The reminder dialog displays
                // permission names, so the reason itself is not shown there.
                allConfiguredPermissions[perm]?.let { deniedAfterRequest[perm] = it } // Add to deniedAfterRequest if we have its reason
                    ?: run { deniedAfterRequest[perm] = "This permission is important." } // Fallback reason if not in map
            }
        }

        if (allGranted) {
            Log.d("SplashScreen", "All permissions in this request cycle GRANTED.")
            setReminderPopupShown(false) // Reset reminder flag
            loadApp()
        } else {
            Log.d("SplashScreen", "Some permissions DENIED in this cycle: ${deniedAfterRequest.keys}")
            if (getInitialEducationalPopupShown() && deniedAfterRequest.isNotEmpty() && !getReminderPopupShown()) {
                showMissedPermissionsReminderPopup(deniedAfterRequest)
            } else {
                Log.d("SplashScreen", "Skipping reminder popup. EduPopupShown: ${getInitialEducationalPopupShown()}, ReminderShown: ${getReminderPopupShown()}, DeniedCount: ${deniedAfterRequest.size}")
                loadApp() // Proceed to load app if not showing reminder
            }
        }
    }

    /**
     * apply() writes to disk asynchronously, but a later getBoolean on the same preferences file
     * sees the new value at once.
     */
    private fun setInitialEducationalPopupShown(shown: Boolean) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putBoolean(KEY_INITIAL_PERMISSIONS_EDUCATIONAL_POPUP_SHOWN, shown).apply()
        Log.d("SplashScreen", "Prefs: KEY_INITIAL_PERMISSIONS_EDUCATIONAL_POPUP_SHOWN set to $shown")
    }

    private fun getInitialEducationalPopupShown(): Boolean {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getBoolean(KEY_INITIAL_PERMISSIONS_EDUCATIONAL_POPUP_SHOWN, false)
    }

    private fun setReminderPopupShown(shown: Boolean) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putBoolean(KEY_PERMISSIONS_REMINDER_POPUP_SHOWN, shown).apply()
        Log.d("SplashScreen", "Prefs: KEY_PERMISSIONS_REMINDER_POPUP_SHOWN set to $shown")
    }

    private fun getReminderPopupShown(): Boolean {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getBoolean(KEY_PERMISSIONS_REMINDER_POPUP_SHOWN, false)
    }

    /**
     * Besides preventing a second navigation, the guard stops work on an activity that is already
     * going away.
     */
    private fun loadApp() {
        if (isFinishing || isDestroyed || appLoadInitiated) {
            Log.w("SplashScreen", "loadApp called but activity is finishing/destroyed or load already initiated. Aborting.")
            return
        }
        appLoadInitiated = true
        Log.d("SplashScreen", "loadApp() initiated.")

        Rockstar.startDevelopersServices(this, intent)

        // These are vars because a matching app link below can replace them.
        var postLoadHash: String? = intent.getStringExtra("com.obsator.EXTRA_URL_HASH")
        var postLoadQuery: String? = intent.getStringExtra("com.obsator.EXTRA_URL_QUERY")
        val outboxFk = intent.getStringExtra("com.obsator.EXTRA_OUTBOX_FK")

        // When launched with an outbox key, the app reports that notification as read. The result
        // is only logged, and navigation does not wait for it.
        if (outboxFk != null) {
            val params = HashMap<String, String>()
            params["outbox_fk"] = outboxFk
            params["status"] = "read"
            Rockstar.postData("/public/rockstar/mobile_notification_status_update", params, this, null) { result ->
                Log.d("SplashScreen", "Mobile notification status update, Post Result is $result")
            }
        }

        // For the app link redirect path, both values come from the link's query parameters. A
        // parameter missing from the link sets its value to null, replacing any value that came
        // from the intent extras.
        if (intent.action != null && intent.data != null) {
            intent.data?.let { data ->
                if (data.path == "/public/rockstar/app_link_redirect") {
                    postLoadHash = data.getQueryParameter("mobile_app_page_hash")
                    postLoadQuery = data.getQueryParameter("mobile_app_page_query")
                }
            }
        }

        val credentials = Rockstar.getCredentials(this)
        if (credentials == null) {
            Log.d("SplashScreen", "No credentials found. Navigating to Credentials screen.")
            navigateToCredentialsScreen()
            return
        }
        val username = credentials.username
        val password = credentials.password

        // Stored credentials with an empty username or password are treated the same as no
        // credentials.
        if (username.isEmpty() || password.isEmpty()) {
            Log.d("SplashScreen", "Stored credentials have empty username/password. Navigating to Credentials screen.")
            navigateToCredentialsScreen()
            return
        }

        // Any value other than the exact string "false", including an empty one, counts as
        // supported.
        val offlineModeSupported = getString(R.string.supports_offline_mode) != "false"

        // With a stored cookie and location and offline support enabled, validation is skipped.
        // Navigation waits for the device-details post and passes its status on as the
        // network-valid flag.
        if (credentials.cookie.isNotEmpty() && credentials.loggedInLocation.isNotEmpty() && offlineModeSupported) {
            Log.d("SplashScreen", "Using stored cookie. Posting device details and navigating to WebContainer.")
            Rockstar.postData("/public/rockstar/store_mobile_device_details", HashMap<String, String>(), this, 1) { postStatus ->
                Log.d("SplashScreen", "Post device details result: $postStatus. Using stored cookie value, and jumping into WebView.")
                navigateToWebContainerScreen(credentials, postLoadHash, postLoadQuery, postStatus)
            }
        } else {
            Log.d("SplashScreen", "Old credentials or offline mode not supported. Validating credentials.")
            // Otherwise the stored username and password are validated. On success the returned
            // credentials must be saved before navigating, and a failed save or an error alert
            // both end on the credentials screen.
            Rockstar.areCredentialsValid(username, password, this, false,
                { validatedCredentials -> // onSuccessCallback
                    if (Rockstar.setCredentials(validatedCredentials, this)) {
                        navigateToWebContainerScreen(validatedCredentials, postLoadHash, postLoadQuery, true)
                    } else {
                        Log.e("SplashScreen", "Failed to set credentials after validation. Navigating to Credentials screen.")
                        navigateToCredentialsScreen()
                    }
                },
                { errorString -> // onErrorCallback
                    Rockstar.showErrorAlert(errorString, this) {
                        navigateToCredentialsScreen()
                    }
                }
            )
        }
    }

    /**
     * The hash and query extras are added only when non-null, so the web container can tell
     * "absent" from "empty". finish() removes the splash screen from the back stack.
     */
    private fun navigateToWebContainerScreen(credentials: Rockstar.Credential, hash: String?, query: String?, networkValid: Boolean) {
        if (isFinishing || isDestroyed) {
            Log.w("SplashScreen", "navigateToWebContainerScreen called but activity is finishing/destroyed. Aborting.")
            return
        }
        val nextScreenIntent = Intent(this, WebContainer::class.java)
        nextScreenIntent.putExtra("com.obsator.EXTRA_ROCKSTAR_ST", credentials.cookie)
        nextScreenIntent.putExtra("com.obsator.EXTRA_LOGGED_IN_LOCATION", credentials.loggedInLocation)
        nextScreenIntent.putExtra("com.obsator.EXTRA_NETWORK_CONNECTION_VALID", networkValid)
        if (hash != null) nextScreenIntent.putExtra("com.obsator.EXTRA_URL_HASH", hash)
        if (query != null) nextScreenIntent.putExtra("com.obsator.EXTRA_URL_QUERY", query)
        startActivity(nextScreenIntent)
        finish()
    }

    /**
     * Like the web container path, this finishes the splash screen so that Back does not return to
     * it.
     */
    private fun navigateToCredentialsScreen() {
        if (isFinishing || isDestroyed) {
            Log.w("SplashScreen", "navigateToCredentialsScreen called but activity is finishing/destroyed. Aborting.")
            return
        }
        val nextScreenIntent = Intent(this, Credentials::class.java)
        startActivity(nextScreenIntent)
        finish()
    }
}
