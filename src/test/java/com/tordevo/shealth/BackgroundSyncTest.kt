/*
 * Checks the background sync end to end: records are put into the stub's in-memory Samsung Health
 * store, the connector is configured against the mock ingest server and connect() schedules the
 * sync, and awaitPosts drives the main looper while collecting what arrives. The first test checks
 * the headers, the body of each schema posted singly and the bulk heart-rate samples. It then
 * checks that a second run posts only an empty bulk and that a new night is sent alone. The second
 * test checks that a daily summary counts only heart rates from its own UTC day.
 */
package com.tordevo.shealth

import com.samsung.android.sdk.healthdata.SamsungHealth
import com.tordevo.shealth.data.DateUtils
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest : ConnectorTestBase() {
    /**
     * Read once, so every record time and the configure start date derive from the same instant.
     */
    private val now = System.currentTimeMillis()
    private val hour = 3600_000L
    /** Keeps the step trend and its heart rates in one local day (offset one hour) whatever the hour. */
    private val anchor = if (now - DateUtils.startOfDay(now + hour) + hour >= 12 * hour) now else now - 12 * hour

    /**
     * Appends one record, a map built from the pairs, to its data type's list, keeping insertion
     * order.
     */
    private fun record(dataType: String, vararg fields: Pair<String, Any>) {
        SamsungHealth.records.getOrPut(dataType) { mutableListOf() } += mapOf(*fields)
    }

    /** Takes posts until [count] arrived, then checks that no other one follows. */
    private fun awaitPosts(count: Int): List<RecordedRequest> {
        val posts = mutableListOf<RecordedRequest>()
        // Caps the wait at 20 seconds; an undelivered post fails the count assertion below instead
        // of hanging.
        val deadline = System.currentTimeMillis() + 20_000
        while (posts.size < count && System.currentTimeMillis() < deadline) {
            // Runs what the stubs posted to the main looper, such as connection and permission
            // results, before each 50 ms wait for a request.
            idle()
            server.takeRequest(50, TimeUnit.MILLISECONDS)?.let { posts += it }
        }
        // About a second of further polling after the expected count, so a surplus post makes the
        // assertion fail instead of going unnoticed.
        repeat(20) {
            idle()
            server.takeRequest(50, TimeUnit.MILLISECONDS)?.let { posts += it }
        }
        assertEquals(count, posts.size)
        return posts
    }

    /**
     * single throws when no entry, or more than one, has the asked statistic.
     */
    private fun JSONArray.statistic(type: String) =
        (0 until length()).map { getJSONObject(it) }.single { it.getString("descriptive_statistic") == type }
            .getJSONObject("heart_rate").getDouble("value")

    /**
     * Four consecutive one-hour stages, codes 40001 to 40004, from start to start plus four hours,
     * which the sleep assertions expect as 4.0 hours in total and 1.0 hour deep.
     */
    private fun night(sleepId: String, start: Long) {
        for (stage in 0..3) {
            record(
                "com.samsung.health.sleep_stage", "sleep_id" to sleepId, "stage" to 40001 + stage,
                "start_time" to start + stage * hour, "end_time" to start + (stage + 1) * hour, "time_offset" to hour,
            )
        }
    }

    @Test
    fun workerUploadsNewDataOnce() {
        // Only these types are granted; the others are refused, but the sync still runs.
        SamsungHealth.acceptedTypes += listOf(
            "com.samsung.health.exercise", "com.samsung.health.weight", "com.samsung.health.sleep_stage",
            "com.samsung.shealth.step_daily_trend", "com.samsung.health.heart_rate",
        )
        // With count type 30001, a non-zero count and a non-zero minimum heart rate, the workout
        // takes the schema with both heart rate and steps.
        record(
            "com.samsung.health.exercise", "exercise_type" to 1002, "count_type" to 30001, "count" to 5000,
            "start_time" to now - 6 * hour, "end_time" to now - 5 * hour, "create_time" to now - 5 * hour,
            "duration" to hour, "distance" to 8000.0, "calorie" to 600.0,
            "min_heart_rate" to 100.0, "max_heart_rate" to 170.0, "mean_heart_rate" to 140.0,
        )
        // One record gives three posts: body weight, body height and body fat percentage.
        record("com.samsung.health.weight", "create_time" to now - 4 * hour, "weight" to 70.5, "height" to 180.0, "body_fat" to 18.0)
        night("night-1", now - 20 * hour)
        // The trend's day and all three heart rates lie in one day; the first two are three
        // minutes apart, and the first bulk sample reports them as min 60 and max 80.
        record(
            "com.samsung.shealth.step_daily_trend", "day_time" to DateUtils.startOfDay(anchor - 2 * hour),
            "source_type" to -2, "count" to 8000, "distance" to 6000.0, "calorie" to 300.0, "create_time" to anchor - 3 * hour,
        )
        record("com.samsung.health.heart_rate", "create_time" to anchor - 118 * 60_000, "heart_rate" to 60.0)
        record("com.samsung.health.heart_rate", "create_time" to anchor - 115 * 60_000, "heart_rate" to 80.0)
        record("com.samsung.health.heart_rate", "create_time" to anchor - 58 * 60_000, "heart_rate" to 90.0)
        val token = jwt("user-1")
        val connector = HealthConnector(activity)
        // Every record above is at most 20 hours old, so it falls after this start date one day
        // back.
        connector.configure(token, server.url("/").toString(), listener, null, Date(now - 24 * hour))

        connector.connect()
        // Six single posts (workout, weight, height, body fat, sleep, daily summary) plus one bulk
        // post of heart-rate samples.
        val posts = awaitPosts(7)

        for (post in posts) {
            assertEquals("Bearer $token", post.getHeader("Authorization"))
            assertEquals("Samsung", post.getHeader("Source"))
        }
        val (bulk, single) = posts.partition { it.path == "/v1.3/ingest/bulk/" }
        assertTrue(single.all { it.path == "/v1.3/ingest/" })
        val bodies = single.map { JSONObject(it.body.readUtf8()) }
            .associate { it.getJSONObject("header").getJSONObject("schema_id").getString("name") to it.getJSONObject("body") }

        val workout = bodies.getValue("hk-workout-with-heart-rate-data-and-steps")
        assertEquals("running", workout.getString("activity_name"))
        assertEquals(5000, workout.getInt("step_count"))
        assertEquals(100.0, workout.getJSONArray("heart_rate_data").statistic("minimum"), 0.0)
        assertEquals(170.0, workout.getJSONArray("heart_rate_data").statistic("maximum"), 0.0)
        assertEquals(70.5, bodies.getValue("body-weight").getJSONObject("body_weight").getDouble("value"), 0.0)
        assertEquals(180.0, bodies.getValue("body-height").getJSONObject("body_height").getDouble("value"), 0.0)
        assertEquals(18.0, bodies.getValue("body-fat-percentage").getJSONObject("body_fat_percentage").getDouble("value"), 0.0)
        val sleep = bodies.getValue("sleep-episode-with-sleep-stages")
        assertEquals(4.0, sleep.getJSONObject("total_sleep_time").getDouble("value"), 1e-9)
        assertEquals(1.0, sleep.getJSONObject("sleep_stages_data").getJSONObject("sleep_deep").getDouble("value"), 1e-9)
        val summary = bodies.getValue("daily-summary-with-heart-rate")
        assertEquals(8000, summary.getInt("step_count"))
        assertEquals(60.0, summary.getJSONArray("heart_rate_data").statistic("minimum"), 0.0)
        assertEquals(90.0, summary.getJSONArray("heart_rate_data").statistic("maximum"), 0.0)
        val samples = JSONArray(bulk.single().body.readUtf8())
        assertEquals(2, samples.length())
        val first = samples.getJSONObject(0)
        assertEquals("wf-heart-rate-sample", first.getJSONObject("header").getJSONObject("schema_id").getString("name"))
        assertEquals(60.0, first.getJSONObject("body").getDouble("min"), 0.0)
        assertEquals(80.0, first.getJSONObject("body").getDouble("max"), 0.0)

        // A second run finds nothing new: only the heart-rate windows since the last one, empty.
        connector.connect()
        // Nothing new remains, so the only post is the bulk one, with an empty array.
        assertEquals("[]", awaitPosts(1).single().body.readUtf8())

        // The next night is sent on its own.
        night("night-2", now - 4 * hour)
        connector.connect()
        // The night is the only single post; the other one goes to the bulk path.
        val nextNight = awaitPosts(2).single { it.path == "/v1.3/ingest/" }.body.readUtf8()
        // now minus one hour, in UTC, is where the night's third stage ends.
        assertTrue(nextNight.contains("T${DateUtils.format(now - hour, "HH:mm:ss")}Z"))
    }

    @Test
    fun dailySummaryTakesHeartRatesOfItsOwnDay() {
        SamsungHealth.acceptedTypes += listOf("com.samsung.shealth.step_daily_trend", "com.samsung.health.heart_rate")
        // The UTC midnight one day before today's.
        val day = DateUtils.startOfDay(now) - 24 * hour
        record(
            "com.samsung.shealth.step_daily_trend", "day_time" to day, "source_type" to -2, "count" to 8000,
            "distance" to 6000.0, "calorie" to 300.0, "create_time" to day + 12 * hour,
        )
        // One hour into the summary's day, so it counts.
        record("com.samsung.health.heart_rate", "create_time" to day + hour, "heart_rate" to 70.0)
        // 25 hours after the day's start, in the next day, so it is left out and both minimum and
        // maximum stay 70.
        record("com.samsung.health.heart_rate", "create_time" to day + 25 * hour, "heart_rate" to 150.0)
        val connector = HealthConnector(activity)
        connector.configure(jwt("user-1"), server.url("/").toString(), listener, null, Date(now - 24 * hour))
        connector.connect()

        // Two posts: the summary and the bulk heart-rate samples.
        val summary = JSONObject(awaitPosts(2).single { it.path == "/v1.3/ingest/" }.body.readUtf8())
            .getJSONObject("body").getJSONArray("heart_rate_data")
        assertEquals(70.0, summary.statistic("minimum"), 0.0)
        assertEquals(70.0, summary.statistic("maximum"), 0.0)
    }
}
