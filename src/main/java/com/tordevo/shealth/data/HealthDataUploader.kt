/*
 * Posts JSON health records to the configured API and tracks per-kind sync progress in PrefsStore.
 * uploadIfNeeded compares a record's timestamp with the stored sync value for its schema and calls
 * upload only for newer data. upload sends the request asynchronously and writes the timestamp
 * back into the same PrefsStore field inside the response callback. The stored value therefore
 * changes some time after upload returns, and a call made before then still sees the old value.
 */
package com.tordevo.shealth.data

import android.util.Log
import com.tordevo.shealth.prefs.PrefsStore
import java.io.IOException
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * bulk selects the bulk endpoint; sleepTimestamp is the value the sleep schemas are filtered on
 * instead of timestamp.
 */
fun uploadIfNeeded(
    prefs: PrefsStore,
    body: String,
    schema: Schema,
    timestamp: Long,
    bulk: Boolean = false,
    sleepTimestamp: Long = 0L
) {
    // Only upload data newer than the last synced timestamp of its kind
    val shouldUpload = when (schema) {
        Schema.BLOOD_GLUCOSE -> timestamp > prefs.bloodGlucoseSync
        Schema.BLOOD_PRESSURE_DIASTOLIC -> timestamp > prefs.bloodPressureDiastolicSync
        Schema.BLOOD_PRESSURE_SYSTOLIC -> timestamp > prefs.bloodPressureSystolicSync
        Schema.BODY_FAT_PERCENTAGE -> timestamp > prefs.bodyFatSync
        Schema.BODY_HEIGHT -> timestamp > prefs.heightSync
        Schema.BODY_TEMPERATURE -> timestamp > prefs.bodyTemperatureSync
        Schema.BODY_WEIGHT -> timestamp > prefs.weightSync
        // A daily summary must be more than 600000 past the stored value: with dailySummarySync at
        // 1000000, a timestamp of 1500000 is skipped and 1600001 is sent.
        Schema.DAILY_SUMMARY, Schema.DAILY_SUMMARY_WITH_HEART_RATE -> timestamp > (prefs.dailySummarySync + 10 * 60 * 1000)
        Schema.HEART_RATE_SAMPLE -> timestamp > prefs.heartRateSampleSync
        Schema.OXYGEN_SATURATION -> timestamp > prefs.oxygenSaturationSync
        Schema.SLEEP_EPISODE, Schema.SLEEP_EPISODE_WITH_STAGES -> sleepTimestamp > prefs.sleepStagesSync
        Schema.WORKOUT, Schema.WORKOUT_WITH_HEART_RATE, Schema.WORKOUT_WITH_STEPS, Schema.WORKOUT_WITH_HEART_RATE_AND_STEPS -> timestamp > prefs.workoutSync
        else -> true
    }
    // A schema with no branch above falls to else and is always uploaded.
    if (shouldUpload) {
        upload(prefs, body, schema, timestamp, bulk, sleepTimestamp)
    }
}

fun upload(prefs: PrefsStore, body: String, schema: Schema, timestamp: Long, bulk: Boolean, sleepTimestamp: Long) {
    // A new OkHttpClient is built on every call, so uploads share no connection pool or
    // dispatcher.
    val client = OkHttpClient()
    val mediaType = MediaType.get("application/json; charset=utf-8")
    val requestBody = RequestBody.create(mediaType, body)

    Logger.getLogger(OkHttpClient::class.java.name).level = Level.FINE

    // The bulk URL is apiUrl with bulk/ appended directly, and no separator is inserted between
    // them.
    val api = if (bulk) "${prefs.apiUrl}bulk/" else prefs.apiUrl
    val request = Request.Builder()
        .url(api)
        .addHeader("Source", "Samsung")
        .addHeader("Authorization", "Bearer ${prefs.bearerToken}")
        .post(requestBody)
        .build()

    // enqueue returns at once, and both callbacks run later on an OkHttp worker thread rather than
    // the caller's.
    client.newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Log.e("TordeVoSHealth", "Upload of $schema failed", e)
        }

        override fun onResponse(call: Call, response: Response) {
            // A timestamp of 0 leaves every sync value unchanged. For sleep, a sleepTimestamp of 0
            // still updates sleepEpisodeSync but leaves sleepStagesSync alone.
            if (timestamp != 0L) {
                when (schema) {
                    Schema.BLOOD_GLUCOSE -> prefs.bloodGlucoseSync = timestamp
                    Schema.BLOOD_PRESSURE_DIASTOLIC -> prefs.bloodPressureDiastolicSync = timestamp
                    Schema.BLOOD_PRESSURE_SYSTOLIC -> prefs.bloodPressureSystolicSync = timestamp
                    Schema.BODY_FAT_PERCENTAGE -> prefs.bodyFatSync = timestamp
                    Schema.BODY_HEIGHT -> prefs.heightSync = timestamp
                    Schema.BODY_TEMPERATURE -> prefs.bodyTemperatureSync = timestamp
                    Schema.BODY_WEIGHT -> prefs.weightSync = timestamp
                    Schema.DAILY_SUMMARY, Schema.DAILY_SUMMARY_WITH_HEART_RATE -> prefs.dailySummarySync = timestamp
                    Schema.HEART_RATE_SAMPLE -> prefs.heartRateSampleSync = timestamp
                    Schema.OXYGEN_SATURATION -> prefs.oxygenSaturationSync = timestamp
                    Schema.SLEEP_EPISODE, Schema.SLEEP_EPISODE_WITH_STAGES -> {
                        prefs.sleepEpisodeSync = timestamp
                        if (sleepTimestamp != 0L) {
                            prefs.sleepStagesSync = sleepTimestamp
                        }
                    }
                    Schema.WORKOUT, Schema.WORKOUT_WITH_HEART_RATE, Schema.WORKOUT_WITH_STEPS, Schema.WORKOUT_WITH_HEART_RATE_AND_STEPS -> prefs.workoutSync = timestamp
                    else -> { }
                }
            }
            // The body is not read; closing it releases the connection.
            response.close()
        }
    })
}
