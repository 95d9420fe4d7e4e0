/*
 * Builds the JSON records posted to the API, each a header naming a schema plus a body of values.
 * The top-level builders choose the schema variant from which optional values are nonzero and add
 * only the body fields that have data. They share small helpers for headers, value-unit pairs,
 * time frames and heart-rate statistics. Most builders return the serialized string, while the
 * heart-rate sample builder returns the JSONObject.
 */
package com.tordevo.shealth.data

import com.tordevo.shealth.prefs.PrefsStore
import org.json.JSONArray
import org.json.JSONObject

fun buildDailySummaryJson(
    creationTime: String,
    date: String,
    fullDate: String,
    id: String,
    stepCount: Int,
    distance: Double,
    kcalBurned: Double,
    avgHeartRate: Double = 0.0,
    minHeartRate: Double? = 0.0,
    maxHeartRate: Double? = 0.0
): String {
    val jsonObj = JSONObject()

    val bodyJsonObj = JSONObject()
    bodyJsonObj.put("date", date)
    bodyJsonObj.put("step_count", stepCount)

    // step_count is always written, but distance and kcal_burned only when positive.
    if (distance > 0) {
        bodyJsonObj.put("distance", buildValueUnit(distance, "m"))
    }

    if (kcalBurned > 0) {
        bodyJsonObj.put("kcal_burned", buildValueUnit(kcalBurned, "kcal"))
    }

    // Heart-rate data needs min and max non-null and all three values nonzero. With avgHeartRate
    // left at its default 0.0, the record always uses DAILY_SUMMARY.
    if (minHeartRate != null && maxHeartRate != null && minHeartRate != 0.0
        && maxHeartRate != 0.0 && avgHeartRate != 0.0) {
        // The empty end makes each statistic a single date_time at fullDate rather than an
        // interval.
        bodyJsonObj.put("heart_rate_data", buildHeartRateData(fullDate, "", minHeartRate, maxHeartRate, avgHeartRate))
        jsonObj.put("header", buildHeader(id, creationTime, Schema.DAILY_SUMMARY_WITH_HEART_RATE))
    } else {
        jsonObj.put("header", buildHeader(id, creationTime, Schema.DAILY_SUMMARY))
    }

    jsonObj.put("body", bodyJsonObj)

    return jsonObj.toString()
}


fun buildWorkoutJson(
    creationDate: String,
    id: String,
    startTime: String,
    endTime: String,
    activityName: String,
    duration: Long,
    distance: Double,
    kcalBurned: Double,
    stepCount: Int,
    activityType: Int,
    minHeartRate: Double,
    maxHeartRate: Double,
    avgHeartRate: Double
): String {

    // Two tests choose among four schemas: nonzero heart-rate values add heart_rate_data, and the
    // step condition adds step_count. For example, heart rate present with stepCount 0 yields
    // WORKOUT_WITH_HEART_RATE.
    val jsonObj = JSONObject()
    val bodyJsonObj = JSONObject()
    bodyJsonObj.put("effective_time_frame", buildTimeFrame(startTime, endTime))
    bodyJsonObj.put("activity_name", activityName)

    // duration stays a Long, so it serializes as a whole number of seconds.
    if (duration > 0) {
        bodyJsonObj.put("duration", buildValueUnit(duration, "sec"))
    }

    if (distance > 0) {
        bodyJsonObj.put("distance", buildValueUnit(distance, "m"))
    }

    if (kcalBurned > 0) {
        bodyJsonObj.put("kcal_burned", buildValueUnit(kcalBurned, "kcal"))
    }

    // Step counts are only attached for activity type 30001
    if (minHeartRate != 0.0 && maxHeartRate != 0.0 && avgHeartRate != 0.0) {
        // Start and end are both passed, so each statistic carries a time_interval.
        bodyJsonObj.put("heart_rate_data", buildHeartRateData(startTime, endTime, minHeartRate, maxHeartRate, avgHeartRate))
        if (activityType == 30001 && stepCount > 0) {
            bodyJsonObj.put("step_count", stepCount)
            jsonObj.put("header", buildHeader(id, creationDate, Schema.WORKOUT_WITH_HEART_RATE_AND_STEPS))
        } else {
            jsonObj.put("header", buildHeader(id, creationDate, Schema.WORKOUT_WITH_HEART_RATE))
        }
    } else {
        if (activityType == 30001 && stepCount > 0) {
            bodyJsonObj.put("step_count", stepCount)
            jsonObj.put("header", buildHeader(id, creationDate, Schema.WORKOUT_WITH_STEPS))
        } else {
            jsonObj.put("header", buildHeader(id, creationDate, Schema.WORKOUT))
        }
    }

    jsonObj.put("body", bodyJsonObj)

    return jsonObj.toString()
}

fun buildHeartRateSampleJson(prefs: PrefsStore, timestamp: Long, avg: Double, min: Double, max: Double): JSONObject {
    // The id comes from the user and the current date, not from timestamp, so every sample built
    // on one day shares it.
    val id = createSourceId(prefs)
    val creationDate = formatTimestamp(timestamp)

    val bodyJson = JSONObject()
    bodyJson.put("effective_time_frame", buildTimeFrame(creationDate))
    bodyJson.put("avg", avg)
    bodyJson.put("min", min)
    bodyJson.put("max", max)

    val obj = JSONObject()
    obj.put("header", buildHeader(id, creationDate, Schema.HEART_RATE_SAMPLE))
    obj.put("body", bodyJson)

    return obj
}

fun buildBiometricJson(id: String, creationDate: String, measurement: BiometricMeasurement, value: Double, unit: String): String {
    val bodyJson = JSONObject()
    bodyJson.put("effective_time_frame", buildTimeFrame(creationDate))
    // The body key and the header schema both come from the measurement, so this one builder
    // serves every BiometricMeasurement.
    bodyJson.put(measurement.columnName, buildValueUnit(value, unit))
    val json = JSONObject()
    json.put("header", buildHeader(id, creationDate, measurement.schema))
    json.put("body", bodyJson)
    return json.toString()
}

fun buildSleepEpisodeJson(
    creationDate: String,
    id: String,
    totalSleep: Double,
    awake: Double,
    light: Double,
    rem: Double,
    deep: Double
): String {
    val jsonObj = JSONObject()
    val bodyJsonObj = JSONObject()
    // Passing totalSleep as the duration gives an interval of that many hours from creationDate. A
    // totalSleep of exactly 0.0 falls back to a single date_time.
    bodyJsonObj.put("effective_time_frame", buildTimeFrame(creationDate, "", totalSleep))
    bodyJsonObj.put("total_sleep_time", buildValueUnit(totalSleep, "h"))

    // A single stage at 0.0 drops all four stages and selects SLEEP_EPISODE.
    if (awake != 0.0 && light != 0.0 && rem != 0.0 && deep != 0.0) {
        bodyJsonObj.put("sleep_stages_data", buildSleepStages(awake, light, rem, deep))
        jsonObj.put("header", buildHeader(id, creationDate, Schema.SLEEP_EPISODE_WITH_STAGES))
    } else {
        jsonObj.put("header", buildHeader(id, creationDate, Schema.SLEEP_EPISODE))
    }

    jsonObj.put("body", bodyJsonObj)

    return jsonObj.toString()
}

fun createSourceId(prefs: PrefsStore): String {
    // Joins userId and today's date from the device clock with three hyphens, so user u1 gives
    // u1--- followed by the date in yyyy-MM-dd form.
    return "${prefs.userId}---${DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd")}"
}

fun buildHeader(id: String, creationTime: String, schema: Schema): JSONObject {
    val schemaIdJsonObj = JSONObject()
    // name, namespace and version come from the Schema's value, vendor and version fields.
    schemaIdJsonObj.put("name", schema.value)
    schemaIdJsonObj.put("namespace", schema.vendor)
    schemaIdJsonObj.put("version", schema.version)

    val headerJsonObj = JSONObject()
    headerJsonObj.put("id", id)
    headerJsonObj.put("creation_date_time", creationTime)
    headerJsonObj.put("schema_id", schemaIdJsonObj)

    return headerJsonObj
}

fun buildHeartRateData(
    start: String,
    end: String = "",
    minimum: Double,
    maximum: Double,
    average: Double
): JSONArray {
    val arr = JSONArray()
    // The array always holds three entries, minimum, maximum and average, and all of them share
    // the same time frame.
    arr.put(buildHeartRateStatistic(start, end, "minimum", minimum))
    arr.put(buildHeartRateStatistic(start, end, "maximum", maximum))
    arr.put(buildHeartRateStatistic(start, end, "average", average))
    return arr
}

fun buildHeartRateStatistic(
    start: String,
    end: String,
    type: String,
    value: Double
): JSONObject {
    val statistic = JSONObject()
    // An empty end selects a point in time: start goes directly under date_time instead of inside
    // effective_time_frame.
    if (end != "") {
        statistic.put("effective_time_frame", buildTimeFrame(start, end))
    } else {
        statistic.put("date_time", start)
    }
    statistic.put("descriptive_statistic", type)
    val hr = JSONObject()
    hr.put("value", value)
    hr.put("unit", "beats/min")
    statistic.put("heart_rate", hr)

    return statistic
}

fun buildValueUnit(value: Any, unit: String): JSONObject {
    val vu = JSONObject()
    // value is Any, so Int, Long and Double fields share this helper.
    vu.put("value", value)
    vu.put("unit", unit)
    return vu
}

fun buildSleepStages(awake: Double, light: Double, rem: Double, deep: Double): JSONObject {
    val ss = JSONObject()
    ss.put("sleep_awake", buildValueUnit(awake, "h"))
    ss.put("sleep_light", buildValueUnit(light, "h"))
    ss.put("sleep_rem", buildValueUnit(rem, "h"))
    ss.put("sleep_deep", buildValueUnit(deep, "h"))
    return ss
}


// An interval when an end is given, a start plus a duration in hours when one is set, else a single point in time
fun buildTimeFrame(start: String, end: String = "", duration: Double = 0.0): JSONObject {
    val obj: JSONObject
    // An end takes precedence, so when both end and duration are given the duration is ignored.
    if (end != "") {
        val timeInterval = JSONObject()
        timeInterval.put("start_date_time", start)
        timeInterval.put("end_date_time", end)
        obj = JSONObject()
        obj.put("time_interval", timeInterval)
    } else if (duration == 0.0) {
        obj = JSONObject()
        obj.put("date_time", start)
    } else {
        val timeInterval = JSONObject()
        timeInterval.put("start_date_time", start)
        timeInterval.put("duration", buildValueUnit(duration, "h"))
        obj = JSONObject()
        obj.put("time_interval", timeInterval)
    }

    return obj
}

fun formatTimestamp(timestamp: Long): String {
    // The Z is quoted, so it is fixed text appended to whatever time DateUtils produces for this
    // pattern.
    return DateUtils.format(timestamp, "yyyy-MM-dd'T'HH:mm:ss'Z'")
}
