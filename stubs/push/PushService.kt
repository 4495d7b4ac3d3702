// Stand-in for the push service's client library, which can't be had here: it only hands out a
// notification token, one of this install's own for as long as the app runs; nothing is pushed.
package stubs

import java.util.UUID

object PushService {
    private val token = "stub-" + UUID.randomUUID()

    fun fetchToken(onToken: (String?) -> Unit) {
        onToken(token)
    }
}
