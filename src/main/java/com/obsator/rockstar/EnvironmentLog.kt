/*
 * Two levels, debug and warning; an activity such as WebContainer logs under the tag
 * "WebContainer", which the tests filter on.
 */
package com.obsator.rockstar

import android.content.Context
import android.util.Log

/** Logcat for the app's own messages, tagged with the class of the context that logs them. */
object EnvironmentLog {
    fun log(message: String, context: Context) {
        Log.d(context.javaClass.simpleName, message)
    }

    fun warn(message: String, context: Context) {
        Log.w(context.javaClass.simpleName, message)
    }
}
