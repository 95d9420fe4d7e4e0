/*
 * Keeps the connector's settings in the app's private SharedPreferences file, and every write goes
 * through apply(), so a value reads back at once in this process while the disk write finishes
 * later. Each sync mark is a delegated Long stored under its own property's name.
 */
package com.tordevo.shealth.prefs

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The connector's settings and sync marks, kept in one SharedPreferences file. Each sync mark not
 * yet stored reads as the last sync time, where syncing starts.
 */
class PrefsStore(context: Context) {
    private val prefs = context.getSharedPreferences("tordevo_shealth", Context.MODE_PRIVATE)

    /**
     * The key is property.name, so renaming one of the properties below moves it to a new key
     * whose first read falls back to lastSyncTime.
     */
    private fun syncMark() = object : ReadWriteProperty<Any?, Long> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) =
            prefs.getLong(property.name, prefs.getLong("lastSyncTime", 0L))

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) =
            prefs.edit().putLong(property.name, value).apply()
    }

    /**
     * Only marks never written follow this value; a mark once set keeps its own.
     */
    fun setLastSyncTime(time: Long) = prefs.edit().putLong("lastSyncTime", time).apply()

    fun setConfigured(configured: Boolean) = prefs.edit().putBoolean("configured", configured).apply()

    fun isConfigured() = prefs.getBoolean("configured", false)

    /** The connector is enabled while its periodic sync is scheduled. */
    fun setSyncing(syncing: Boolean) = prefs.edit().putBoolean("enabled", syncing).apply()

    /**
     * Reads the "enabled" key that setSyncing writes.
     */
    fun isEnabled() = prefs.getBoolean("enabled", false)

    fun saveApiUrl(url: String) = prefs.edit().putString("apiUrl", url).apply()

    val apiUrl: String get() = prefs.getString("apiUrl", "")!!

    fun saveToken(token: String) = prefs.edit().putString("bearerToken", token).apply()

    val bearerToken: String get() = prefs.getString("bearerToken", "")!!

    /**
     * Stored under "userId", the key that the userId property reads.
     */
    fun saveSubject(subject: String) = prefs.edit().putString("userId", subject).apply()

    val userId: String get() = prefs.getString("userId", "")!!

    var bloodGlucoseSync by syncMark()
    var bloodPressureDiastolicSync by syncMark()
    var bloodPressureSystolicSync by syncMark()
    var bodyFatSync by syncMark()
    var bodyTemperatureSync by syncMark()
    var heightSync by syncMark()
    var weightSync by syncMark()
    var oxygenSaturationSync by syncMark()
    var dailySummarySync by syncMark()
    var heartRateSampleSync by syncMark()
    var sleepEpisodeSync by syncMark()
    var sleepStagesSync by syncMark()
    var workoutSync by syncMark()
    /**
     * Also a sync mark, so until it is written it reads as lastSyncTime too.
     */
    var sleepStartTime by syncMark()

    var sleepId: String
        get() = prefs.getString("sleepId", "")!!
        set(value) = prefs.edit().putString("sleepId", value).apply()

    var timeOffset: Long
        get() = prefs.getLong("timeOffset", 0L)
        set(value) = prefs.edit().putLong("timeOffset", value).apply()
}
