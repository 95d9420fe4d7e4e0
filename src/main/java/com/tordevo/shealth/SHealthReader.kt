/*
 * Pulls health records out of the Samsung Health data store and hands each one, converted to JSON,
 * to uploadIfNeeded together with a schema and a time value. syncAll starts five readers in turn;
 * each builds a HealthDataResolver read request filtered by a sync marker kept in PrefsStore. All
 * readers except the heart-rate sampler handle their rows in a result listener, so syncAll returns
 * before those rows are processed. The heart-rate sampler instead runs on an IO coroutine and
 * awaits one read per 15-minute window. PrefsStore is the shared state: readSleep writes the sleep
 * id, sleep start time and time offset, and readStepTrend reads that time offset to find a
 * summary's local day.
 */
package com.tordevo.shealth

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.tordevo.shealth.data.ActivityTypes
import com.tordevo.shealth.data.DateUtils
import com.tordevo.shealth.data.Schema
import com.tordevo.shealth.data.buildBiometricJson
import com.tordevo.shealth.data.buildDailySummaryJson
import com.tordevo.shealth.data.buildHeartRateSampleJson
import com.tordevo.shealth.data.buildSleepEpisodeJson
import com.tordevo.shealth.data.buildWorkoutJson
import com.tordevo.shealth.data.getLastSyncTime
import com.tordevo.shealth.data.getSupportedMeasurements
import com.tordevo.shealth.data.uploadIfNeeded
import com.tordevo.shealth.prefs.PrefsStore
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Holds no per-sync state of its own; every sync marker is read from and written through prefs, so
 * a new instance picks up where the last one stopped.
 */
class SHealthReader(context: Context, store: HealthDataStore) {
    private val prefs = PrefsStore(context)
    /**
     * Created with a Handler on the main looper, which is passed to the resolver alongside the
     * store.
     */
    private val resolver = HealthDataResolver(store, Handler(Looper.getMainLooper()))

    /**
     * Get all data from S Health
     */
    fun syncAll() {
        // Each reader only starts its read here; processing and uploads happen later in listeners
        // or in a coroutine. readSleep runs before readStepTrend, but its listener may not yet
        // have updated prefs.timeOffset when the step listener uses it.
        readExercises()
        readBiometricMeasurements()
        readSleep()
        readStepTrend()
        readHeartRateSamples()
    }

    /**
     * Reads, for each supported measurement, the rows whose time field is later than that
     * measurement's last sync time. Each row is turned into JSON and uploaded with its own time
     * value.
     */
    private fun readBiometricMeasurements() {
        for (measurement in getSupportedMeasurements()) {
            val lastSyncTime = getLastSyncTime(prefs, measurement)
            val filter = HealthDataResolver.Filter.greaterThan(measurement.timeField, lastSyncTime)
            val request = HealthDataResolver.ReadRequest.Builder()
                .setDataType(measurement.dataType)
                .setFilter(filter)
                .build()

            // A read that throws is logged, and the loop moves on to the next measurement, so one
            // failing data type does not stop the others.
            val result = try {
                resolver.read(request)
            } catch (t: Throwable) {
                Log.e("TordeVoSHealth", "Getting ${measurement.name} data fails.", t)
                null
            } ?: continue

            result.setResultListener { data ->
                for (datum in data) {
                    // The id sent is the stored user id, three hyphens and today's date in
                    // yyyy-MM-dd, so it is the sync date, not the reading's date.
                    val userId = "${prefs.userId}---${DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd")}"
                    // A row with no time is formatted as epoch 0 instead of being skipped.
                    val startTime = DateUtils.format(datum?.get(measurement.timeField) as Long? ?: 0L, "yyyy-MM-dd'T'HH:mm:ss'Z'")
                    val value = datum?.get(measurement.valueField) as Double? ?: 0.0
                    val json = buildBiometricJson(userId, startTime, measurement, value, measurement.unit)
                    uploadIfNeeded(prefs, json, measurement.schema, datum?.get(measurement.timeField) as Long? ?: 0L)
                }
                // The cursor is closed only after every row has been passed to uploadIfNeeded.
                data.close()
            }
        }
    }

    private fun readStepTrend() {
        // Throttle: if the last daily-summary sync is less than 10 * 60000 ms (ten minutes) old,
        // nothing is read.
        if (prefs.dailySummarySync > System.currentTimeMillis() - 10 * 60000) return
        // Starts at the beginning of the last synced day, not at the sync time itself, so that
        // day's summary is read again and can be re-sent as it grows; only rows with source_type
        // -2 are taken.
        val filter = HealthDataResolver.Filter.and(
            HealthDataResolver.Filter.greaterThanEquals("day_time", DateUtils.startOfDay(prefs.dailySummarySync)),
            HealthDataResolver.Filter.eq("source_type", -2)
        )
        val request = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.shealth.step_daily_trend")
            .setFilter(filter)
            .build()

        val result = try {
            resolver.read(request)
        } catch (t: Throwable) {
            Log.e("TordeVoSHealth", "Getting daily step trend fails.", t)
            null
        }
        result?.setResultListener { data ->
            for (datum in data) {
                val createTime = (datum?.get("create_time") ?: 0) as Long
                val count = datum?.getInt("count") ?: 0
                val distance = datum?.get("distance") as Double? ?: 0.0
                val calorie = datum?.get("calorie") as Double? ?: 0.0

                // Heart rates recorded during the local day of createTime, the day the summary is
                // dated
                val dayStart = DateUtils.startOfDay(createTime + prefs.timeOffset) - prefs.timeOffset
                // A separate heart-rate read is issued per step row; the window is one DAY_MS
                // long, starting at the shifted start of day.
                val heartRateRequest = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.heart_rate")
                    .setFilter(HealthDataResolver.Filter.and(
                        HealthDataResolver.Filter.greaterThanEquals("create_time", dayStart),
                        HealthDataResolver.Filter.lessThan("create_time", dayStart + DateUtils.DAY_MS)
                    ))
                    .build()

                // Filled inside the nested listener, which fires after the enclosing loop has
                // moved on, so each step row gets its own list.
                val heartRates = ArrayList<Double>()
                val heartRateResult = try {
                    resolver.read(heartRateRequest)
                } catch (t: Throwable) {
                    Log.e("TordeVoSHealth", "Getting heart rate trend fails.", t)
                    null
                }

                // When the day has no heart-rate rows, the summary is still uploaded, only without
                // the average, minimum and maximum.
                heartRateResult?.setResultListener { heartRateData ->
                    if (heartRateData.count == 0) {
                        heartRateData.close()
                        // The second and third values are the same local start of day, once as a
                        // date and once as a timestamp.
                        val json = buildDailySummaryJson(
                            DateUtils.format(createTime, "yyyy-MM-dd'T'HH:mm:ss'Z'"),
                            DateUtils.format(DateUtils.startOfDay(prefs.timeOffset + createTime), "yyyy-MM-dd"),
                            DateUtils.format(DateUtils.startOfDay(createTime + prefs.timeOffset), "yyyy-MM-dd'T'HH:mm:ss'Z'"),
                            "${prefs.userId}---${DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd")}",
                            count, distance, calorie
                        )
                        // The current time, not createTime, is passed as the time value for this
                        // summary upload.
                        uploadIfNeeded(prefs, json, Schema.DAILY_SUMMARY, System.currentTimeMillis())
                        // Leaves only this nested listener; the enclosing step loop is unaffected.
                        return@setResultListener
                    }
                    for (heartRateDatum in heartRateData) {
                        val heartRate = heartRateDatum?.get("heart_rate") as Double? ?: 0.0
                        heartRates.add(heartRate)
                    }
                    heartRateData.close()
                    // Required before calling minOrNull and maxOrNull, which return null for an
                    // empty list.
                    if (heartRates.isNotEmpty()) {
                        val json = buildDailySummaryJson(
                            DateUtils.format(createTime, "yyyy-MM-dd'T'HH:mm:ss'Z'"),
                            DateUtils.format(DateUtils.startOfDay(prefs.timeOffset + createTime), "yyyy-MM-dd"),
                            DateUtils.format(DateUtils.startOfDay(createTime + prefs.timeOffset), "yyyy-MM-dd'T'HH:mm:ss'Z'"),
                            "${prefs.userId}---${DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd")}",
                            count, distance, calorie, heartRates.average(), heartRates.minOrNull(), heartRates.maxOrNull()
                        )
                        uploadIfNeeded(prefs, json, Schema.DAILY_SUMMARY, System.currentTimeMillis())
                    }
                }
            }
            // Closes the step cursor; the pending heart-rate listeners use only values already
            // copied out of it.
            data.close()
        }
    }

    /**
     * Reads exercises created after the workout sync marker and uploads each finished one as a
     * workout.
     */
    private fun readExercises() {
        val filter = HealthDataResolver.Filter.greaterThan("create_time", prefs.workoutSync)
        val request = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.exercise")
            .setFilter(filter)
            .build()

        val result = try {
            resolver.read(request)
        } catch (t: Throwable) {
            Log.e("TordeVoSHealth", "Getting EXERCISE data fails.", t)
            null
        }

        result?.setResultListener { data ->
            for (datum in data) {
                // A missing type becomes "0"; the code is parsed as an Int to find the
                // ActivityTypes entry, and when no entry matches, the key sent is "".
                val exerciseType = datum?.get("exercise_type")?.toString() ?: "0"
                val activityType = ActivityTypes.activityTypes.find { it.code == exerciseType.toInt() }
                val endTime = datum?.get("end_time") as Long? ?: 0L
                // Skip exercises that have not ended or have no length
                if (endTime == 0L || endTime == datum?.get("start_time") as Long? ?: 0L) continue

                // Duration is divided by 1000, turning milliseconds into seconds; missing
                // distance, calorie and heart-rate fields are sent as 0.
                val json = buildWorkoutJson(
                    DateUtils.format(datum?.get("create_time") as Long? ?: 0L, "yyyy-MM-dd'T'HH:mm:ss'Z'"),
                    "${prefs.userId}---${DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd")}",
                    DateUtils.format(datum?.get("start_time") as Long? ?: 0L, "yyyy-MM-dd'T'HH:mm:ss'Z'"),
                    DateUtils.format(datum?.get("end_time") as Long? ?: 0L, "yyyy-MM-dd'T'HH:mm:ss'Z'"),
                    activityType?.key ?: "",
                    (datum?.get("duration") as Long? ?: 0L) / 1000,
                    datum?.get("distance") as Double? ?: 0.0,
                    datum?.get("calorie") as Double? ?: 0.0,
                    datum?.getInt("count") ?: 0,
                    datum?.getInt("count_type") ?: 0,
                    datum?.get("min_heart_rate") as Double? ?: 0.0,
                    datum?.get("max_heart_rate") as Double? ?: 0.0,
                    datum?.get("mean_heart_rate") as Double? ?: 0.0
                )
                // Each workout's create_time is passed as its time value.
                uploadIfNeeded(prefs, json, Schema.WORKOUT, datum?.get("create_time") as Long? ?: 0L)
            }
            data.close()
        }
    }

    /**
     * Summarises heart rate over 15-minute windows back to the last sample sync and sends all
     * windows in one upload.
     */
    private fun readHeartRateSamples() {
        val timeStamps = mutableListOf<Date>()
        // UTC calendar at the current time. Example: now 10:00 and sync 9:20 give steps 9:45, 9:30
        // and 9:15; the loop stops at 9:15, the first step at or before 9:20.
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

        // 15-minute steps from now back to the last synced sample
        while (c.time.time > prefs.heartRateSampleSync) {
            // The last step added lies at or before heartRateSampleSync, so the first window may be
            // empty.
            c.add(Calendar.MINUTE, -15)
            timeStamps.add(c.time)
        }
        // Sorted oldest first, e.g. 9:15, 9:30, 9:45, so each window runs from the previous step
        // to the next one; readings after the newest step fall outside every window in this call.
        timeStamps.sort()

        // Runs off the main thread because each read below is awaited in sequence.
        GlobalScope.launch(Dispatchers.IO) {
            val heartRateSamples = JSONArray()
            var timeToRead = prefs.heartRateSampleSync
            for (time in timeStamps) {
                // Both bounds are exclusive: later than the previous step, earlier than this one.
                val filter = HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThan("create_time", timeToRead),
                    HealthDataResolver.Filter.lessThan("create_time", time.time)
                )
                val request = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.heart_rate")
                    .setFilter(filter)
                    .build()

                val heartRates = ArrayList<Double>()

                // Any failing read ends the whole coroutine, so none of the windows collected so
                // far are uploaded.
                val result = try {
                    resolver.read(request).await()
                } catch (t: Throwable) {
                    Log.e("TordeVoSHealth", "Getting heart rate sample fails.", t)
                    return@launch
                }

                if (result != null) {
                    for (datum in result) {
                        heartRates.add(datum.get("heart_rate") as Double)
                    }
                    result.close()
                }

                if (heartRates.isNotEmpty()) {
                    // One entry per non-empty window, stamped with the window's end time; the
                    // isNotEmpty check makes the !! calls hold.
                    val json = buildHeartRateSampleJson(prefs, time.time, heartRates.average(), heartRates.minOrNull()!!, heartRates.maxOrNull()!!)
                    heartRateSamples.put(json)
                }
                // The next window starts where this one ended, even when this window had no
                // readings.
                timeToRead = time.time
            }
            // Everything goes out in a single array, with the newest step as the time value;
            // windows with no readings add nothing to the array.
            uploadIfNeeded(prefs, heartRateSamples.toString(), Schema.HEART_RATE_SAMPLE, timeStamps.last().time, true)
        }
    }

    /**
     * Reads sleep-stage rows from the stored sleep start time, sums one sleep id's stage durations
     * into an episode, uploads it, and then calls itself for the next episode.
     */
    private fun readSleep() {
        val filter = HealthDataResolver.Filter.greaterThanEquals("start_time", prefs.sleepStartTime)
        val request = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.sleep_stage")
            .setFilter(filter)
            .build()

        // Declared outside the listener, so each call, including the recursive one, has its own
        // accumulators.
        val startTimes = ArrayList<Long>()
        val durations = ArrayList<Long>()
        val sleepsLight = ArrayList<Long>()
        val sleepsRem = ArrayList<Long>()
        val sleepsDeep = ArrayList<Long>()
        val sleepsAwake = ArrayList<Long>()

        val result = try {
            resolver.read(request)
        } catch (t: Throwable) {
            Log.e("TordeVoSHealth", "Getting sleep data fails.", t)
            null
        }

        result?.setResultListener { data ->
            if (data.count == 0) {
                data.close()
                return@setResultListener
            }
            val endTime = (data.firstOrNull()?.get("end_time") ?: 0) as Long
            // The episode end is taken from the first datum only; the uploader sends nothing again
            // whose end is not later than the last uploaded end, and a later episode still follows.

            var existing = false
            for (datum in data) {
                // When the stored id is blank, the first row's id is adopted as the current
                // episode.
                if (prefs.sleepId == "") prefs.sleepId = (datum?.get("sleep_id") ?: 0) as String
                // A different sleep id starts the next episode, which is read by a further call
                if (prefs.sleepId != (datum?.get("sleep_id") ?: 0) as String) {
                    // Moves the read start to the next episode, so a later read of the current
                    // episode's rows is not repeated by the recursive call.
                    prefs.sleepStartTime = (datum?.get("start_time") ?: 0) as Long
                    prefs.sleepId = (datum?.get("sleep_id") ?: 0) as String
                    existing = true
                    break
                }
                // Each stage row's length in milliseconds is its end minus its start.
                val duration = (datum?.get("end_time") ?: 0) as Long - (datum?.get("start_time") ?: 0) as Long
                if (prefs.timeOffset != (datum?.get("time_offset") ?: 0) as Long) {
                    // Stored for readStepTrend, which shifts times by this offset to find a local
                    // day.
                    prefs.timeOffset = (datum?.get("time_offset") ?: 0) as Long
                }
                startTimes.add(datum?.get("start_time") as Long? ?: 0L)
                durations.add(duration)
                // Stages 40001 to 40004 go to awake, light, deep and REM; an unknown stage still
                // counts toward the total duration.
                when (datum?.getInt("stage") ?: 0) {
                    40001 -> sleepsAwake.add(duration)
                    40002 -> sleepsLight.add(duration)
                    40003 -> sleepsDeep.add(duration)
                    40004 -> sleepsRem.add(duration)
                    else -> print("Sleep stage not recognized")
                }
            }
            data.close()

            // If the very first row already has another id, nothing is collected, so neither the
            // upload nor the recursive read happens, although the start and id have already moved
            // on.
            if (durations.isNotEmpty()) {
                val json = buildSleepEpisodeJson(
                    DateUtils.format(startTimes.lastOrNull()!!, "yyyy-MM-dd'T'HH:mm:ss'Z'"),
                    "${prefs.userId}---${DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd")}",
                    DateUtils.toHours(durations.sum()),
                    DateUtils.toHours(sleepsAwake.sum()),
                    DateUtils.toHours(sleepsLight.sum()),
                    DateUtils.toHours(sleepsRem.sum()),
                    DateUtils.toHours(sleepsDeep.sum())
                )
                uploadIfNeeded(prefs, json, Schema.SLEEP_EPISODE, startTimes.lastOrNull()!!, false, endTime)
                // Recurses only after the upload call, and only when a further sleep id was seen;
                // the chain stops at the first episode with no successor in the results.
                if (existing) readSleep()
            }
        }
    }
}
