/*
 * Validates the two fields on each tap and shows an alert if either is empty. Otherwise it passes
 * them to Rockstar.areCredentialsValid with a progress dialog. On success it stores the returned
 * Credential and starts WebContainer with the cookie and logged-in location; on refusal it shows
 * the text it was given.
 */
package com.obsator.rockstar

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

/** The log-in screen: checks the username and password with the product, stores them and opens WebContainer. */
class Credentials : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credentials)
        val username = findViewById<EditText>(R.id.username)!!
        val password = findViewById<EditText>(R.id.password)!!

        findViewById<Button>(R.id.log_in)!!.setOnClickListener {
            // isEmpty means no characters at all, so whitespace-only input passes this check and
            // is sent to the server.
            if (username.text.isEmpty() || password.text.isEmpty()) {
                Rockstar.showErrorAlert("Please enter your username and password.", this) {}
                return@setOnClickListener
            }
            Rockstar.areCredentialsValid(username.text.toString(), password.text.toString(), this, true,
                { credential ->
                    Rockstar.setCredentials(credential, this)
                    val nextScreenIntent = Intent(this, WebContainer::class.java)
                    nextScreenIntent.putExtra("com.obsator.EXTRA_ROCKSTAR_ST", credential.cookie)
                    nextScreenIntent.putExtra("com.obsator.EXTRA_LOGGED_IN_LOCATION", credential.loggedInLocation)
                    // The post has just succeeded, so WebContainer loads from the network rather
                    // than from its cache.
                    nextScreenIntent.putExtra("com.obsator.EXTRA_NETWORK_CONNECTION_VALID", true)
                    startActivity(nextScreenIntent)
                    // Finishing removes the form from the back stack, so Back from WebContainer
                    // does not return here.
                    finish()
                },
                { errorString -> Rockstar.showErrorAlert(errorString, this) {} }
            )
        }
    }
}
