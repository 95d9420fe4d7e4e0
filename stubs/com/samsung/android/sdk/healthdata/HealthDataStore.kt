// Stand-in for the Samsung Health data SDK's connection to the Samsung Health app, which no
// registry serves. The app itself is one in-memory store for the process; its answers are posted
// to the main looper, as the SDK delivers them.
package com.samsung.android.sdk.healthdata

import android.content.Context
import android.os.Handler
import android.os.Looper

/** The Samsung Health app as this process sees it. */
object SamsungHealth {
    /** Records per data type, each a map of field to value. */
    val records = mutableMapOf<String, MutableList<Map<String, Any>>>()

    /** Data types that the user accepts when asked for permission. */
    val acceptedTypes = mutableSetOf<String>()

    val grantedTypes = mutableSetOf<String>()

    /** When set, every connection fails with this error. */
    var connectionError: HealthConnectionErrorResult? = null

    fun reset() {
        records.clear()
        acceptedTypes.clear()
        grantedTypes.clear()
        connectionError = null
    }
}

class HealthConnectionErrorResult(val errorCode: Int, private val resolution: Boolean) {
    fun hasResolution() = resolution
}

class HealthDataStore(context: Context, private val listener: ConnectionListener) {
    interface ConnectionListener {
        fun onConnected()
        fun onConnectionFailed(error: HealthConnectionErrorResult)
        fun onDisconnected()
    }

    private val main = Handler(Looper.getMainLooper())

    fun connectService() {
        main.post {
            val error = SamsungHealth.connectionError
            if (error == null) listener.onConnected() else listener.onConnectionFailed(error)
        }
    }

    fun disconnectService() {
        main.post { listener.onDisconnected() }
    }
}
