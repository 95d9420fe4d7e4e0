/*
 * Connects an Activity to Samsung Health, makes sure read permissions are granted, and then
 * schedules a WorkManager job that runs BackgroundWorker every 15 minutes. configure must be
 * called first. It stores the token, API URL and last sync time through ServiceConfig and
 * PrefsStore and reports the outcome through SyncListener. connect opens a HealthDataStore, whose
 * connection listener requests permissions if needed, schedules the work and then disconnects.
 * disconnect only cancels the job. The listener and notification config set by configure are
 * shared state, read later by the connection callbacks and by scheduling.
 */
package com.tordevo.shealth

import android.app.Activity
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.tordevo.shealth.TordeVoSHealthError.Reason
import com.tordevo.shealth.data.DateUtils
import com.tordevo.shealth.prefs.PrefsStore
import java.util.Date
import java.util.concurrent.TimeUnit

class HealthConnector(private val activity: Activity) {

    /**
     * Persists the configured, enabled and syncing flags and the last sync time, so they outlive
     * this instance.
     */
    private val preferences = PrefsStore(activity)

    /**
     * Only configure sets this. Until then, errors and state changes are silently dropped.
     */
    private var listener: SyncListener? = null
    /**
     * Assigned only by connect. The callbacks use !! because they can fire only after connect has
     * set it. A second connect replaces the reference, so later callbacks act on the newest store.
     */
    private var healthStore: HealthDataStore? = null
    /**
     * Serialized into the work input data every time work is scheduled, so changes take effect
     * only on the next schedulePeriodicWork.
     */
    private var notificationConfig: NotificationConfig? = null

    private val connectionListener = object : HealthDataStore.ConnectionListener {
        override fun onConnected() {
            // The store stays open only long enough to settle permissions and schedule work. Every
            // branch disconnects it, so no open connection is left behind.
            healthStore!!.let {

                val healthPermissions = HealthPermissions(activity, it)
                when {
                    !healthPermissions.hasPermissions() ->
                        healthPermissions.requestPermissions(object : HealthPermissions.PermissionListener {
                            override fun onSuccess() {
                                schedulePeriodicWork()
                                healthStore!!.disconnectService()
                            }

                            // A permission failure reports the error and disconnects without
                            // scheduling, so the syncing flag and callback are not touched.
                            override fun onError(error: TordeVoSHealthError) {
                                listener?.onError(error)
                                healthStore!!.disconnectService()
                            }
                        })
                    else -> {
                        schedulePeriodicWork()
                        healthStore!!.disconnectService()
                    }
                }

            }
        }

        // Nothing is scheduled here, and disconnectService is not called.
        override fun onConnectionFailed(error: HealthConnectionErrorResult) {
            reportError(error)
        }

        // Left empty, so the disconnectService calls above do not change the syncing state.
        override fun onDisconnected() {}
    }

    /*
        configures the connector, should be called first
    * */
    fun configure(token: String, apiUrl: String, listener: SyncListener? = null, config: NotificationConfig? = null, date: Date? = null) {
        // Replaced on every call, including with null, which silences all later callbacks.
        this.listener = listener
        this.notificationConfig = config
        // Save last sync time
        if (date != null){
            preferences.setLastSyncTime(date.time)
        }else{
            preferences.setLastSyncTime(DateUtils.now())
        }
        // Save config values
        val serviceConfig = ServiceConfig(activity)
        // Both values are saved before either result is checked, so both errors can be reported.
        // Example: with a bad token and a good URL, the listener gets TokenNotValid, then
        // onConfigured(false), then ConfigureNotSucceeded, then onSyncingChanged(false) from
        // cancelWork.
        val saveTokenResult = serviceConfig.saveToken(token)
        val saveApiUrlResult = serviceConfig.saveApiUrl(apiUrl)
        if (!saveTokenResult)
            this.listener?.onError(TordeVoSHealthError(TordeVoSHealthError.Reason.TokenNotValid))
        if (!saveApiUrlResult)
            this.listener?.onError(TordeVoSHealthError(TordeVoSHealthError.Reason.ApiUrlNotValid))
        val configured = saveTokenResult && saveApiUrlResult
        preferences.setConfigured(configured)
        this.listener?.onConfigured(configured)
        // Start periodic work
        if (configured){
            // A successful configure reschedules only when preferences report enabled. Otherwise
            // nothing runs until connect succeeds.
            if (preferences.isEnabled()) schedulePeriodicWork()
        }else{
            this.listener?.onError(TordeVoSHealthError(TordeVoSHealthError.Reason.ConfigureNotSucceeded))
            // A failed configure cancels any running job, so work never continues with rejected
            // settings.
            cancelWork()
        }
    }

    /*
        connects the app with SHealth, will start the synchronization
    * */
    fun connect() {
        // connectService is asynchronous. The result arrives later through connectionListener, not
        // as a return value.
        if (preferences.isConfigured()){
            healthStore = HealthDataStore(activity, connectionListener).apply { connectService() }
        }else{
            listener?.onError(TordeVoSHealthError(TordeVoSHealthError.Reason.NotConfigured))
        }
    }

    /*
        disconnects the app, will stop the synchronization
    * */
    fun disconnect() {
        // Only the WorkManager job is cancelled. No HealthDataStore call is made here.
        if (preferences.isConfigured()) {
            cancelWork()
        }else{
            listener?.onError(TordeVoSHealthError(TordeVoSHealthError.Reason.NotConfigured))
        }
    }

    /*
        checks if app is/was configured and connected with SHealth
    * */
    fun isConfigured() = preferences.isEnabled()


    /**
     * hasResolution is checked before errorCode. Without a resolution, every code becomes
     * ConnectionNotAvailable. With one, code 4 maps to SamsungHealthPleaseUpdate, and unlisted
     * codes map to SamsungHealthPleaseMakeAvailable. The original result is passed along with the
     * reason.
     */
    private fun reportError(error: HealthConnectionErrorResult) {
        // error codes of the Samsung Health connection result
        val reason = when {
            error.hasResolution() ->
                when (error.errorCode) {
                    2 ->
                        Reason.SamsungHealthPleaseInstall
                    4 ->
                        Reason.SamsungHealthPleaseUpdate
                    6 ->
                        Reason.SamsungHealthPleaseEnable
                    9 ->
                        Reason.SamsungHealthPleaseAgree
                    7 ->
                        Reason.SamsungHealthPleaseUnlock
                    else ->
                        Reason.SamsungHealthPleaseMakeAvailable
                }
            else -> Reason.ConnectionNotAvailable
        }
        listener?.onError(TordeVoSHealthError(reason, error))
    }

    /**
     * Sets the syncing flag and notifies the listener before enqueueing. The REPLACE policy under
     * one unique name means repeated calls replace the request instead of stacking jobs.
     * WorkManager does not allow a periodic interval shorter than 15 minutes.
     */
    private fun schedulePeriodicWork() {
        preferences.setSyncing(true)
        listener?.onSyncingChanged(true)
        val gson = Gson()
        // A null notificationConfig serializes to the JSON literal "null", which the worker reads as
        // the default config.
        val jsonConfig = gson.toJson(notificationConfig)
        // "config" is the only input key the request carries.
        val data = Data.Builder().putString("config", jsonConfig).build()
        val request = PeriodicWorkRequest.Builder(BackgroundWorker::class.java, 15, TimeUnit.MINUTES).setInputData(data).build()
        // The unique name is the worker's simple class name. cancelWork uses the same name, so the
        // two must stay in step.
        WorkManager.getInstance(activity).enqueueUniquePeriodicWork(
                BackgroundWorker::class.java.simpleName,
                ExistingPeriodicWorkPolicy.REPLACE,
                request
        )
    }

    /**
     * The flag is cleared and the callback fires even if no work was ever enqueued.
     */
    private fun cancelWork() {
        preferences.setSyncing(false)
        listener?.onSyncingChanged(false)
        WorkManager.getInstance(activity).cancelUniqueWork(BackgroundWorker::class.java.simpleName)
    }

    /**
     * Gson serializes these fields by name, so renaming a field changes the JSON keys placed in
     * the work input.
     */
    class NotificationConfig(
            val title : String = "ExampleFit for Samsung Health",
            val text: String = "Synchronizing Samsung Health",
            val iconResId: Int = NotificationIcons.DEFAULT,
            val channelId: String = "ExampleFit for Samsung Health",
            val channelName: String = "ExampleFit for Samsung Health"
    )

    /**
     * Callbacks can fire several times per call. A single failed configure sends two or three
     * onError calls.
     */
    interface SyncListener {

        /*
        fires a result that indicates if configuration succeeded
    */
        fun onConfigured(result: Boolean)

        /*
        triggers each time if synchronization status changes
    */
        fun onSyncingChanged(syncing: Boolean)

        /**
         * Receives every failure: configuration validation, NotConfigured, permission errors, and
         * connection failures carrying the HealthConnectionErrorResult.
         */
        fun onError(error: TordeVoSHealthError)

    }
}
