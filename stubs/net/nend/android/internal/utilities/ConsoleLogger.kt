// Stand-in for the SDK's console logger: writes messages to the Android log.
package net.nend.android.internal.utilities

import android.util.Log

object ConsoleLogger {
    fun d(message: String) {
        Log.d("AdConsole", message)
    }

    fun log(message: String) {
        Log.i("AdConsole", message)
    }
}
