/*
 * Checks that the JSON builders choose the schema name, and leave out the optional blocks,
 * according to which values are non-zero.
 */
package com.tordevo.shealth.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonPayloadsTest {
    private fun schemaOf(json: String) =
        JSONObject(json).getJSONObject("header").getJSONObject("schema_id").getString("name")

    /**
     * Fixes every argument but the step count, the count type and the minimum heart rate.
     */
    private fun workoutSchema(stepCount: Int, countType: Int, minHeartRate: Double) = schemaOf(
        buildWorkoutJson("c", "id", "s", "e", "running", 60, 0.0, 0.0, stepCount, countType, minHeartRate, 150.0, 120.0)
    )

    @Test
    fun workoutSchemaFollowsHeartRateAndSteps() {
        assertEquals("hk-workout-with-heart-rate-data-and-steps", workoutSchema(100, 30001, 90.0))
        // Count type 30002 drops the steps even with a step count of 100.
        assertEquals("hk-workout-with-heart-rate-data", workoutSchema(100, 30002, 90.0))
        // A minimum heart rate of 0 drops the heart-rate data.
        assertEquals("hk-workout-with-steps", workoutSchema(100, 30001, 0.0))
        assertEquals("hk-workout", workoutSchema(0, 30001, 0.0))
    }

    @Test
    fun sleepStagesOnlyWhenAllFourAreNonZero() {
        // One stage value of zero is enough to leave out the stage data and the stage schema.
        val json = buildSleepEpisodeJson("c", "id", 3.0, 0.0, 1.0, 1.0, 1.0)
        assertEquals("sleep-episode", schemaOf(json))
        assertFalse(JSONObject(json).getJSONObject("body").has("sleep_stages_data"))
    }

    @Test
    fun dailySummaryHeartRateOnlyWhenAllThreeAreNonZero() {
        // Three zero values give the plain daily summary without heart-rate data.
        val json = buildDailySummaryJson("c", "d", "f", "id", 100, 0.0, 0.0, 0.0, 60.0, 80.0)
        assertEquals("daily-summary", schemaOf(json))
        assertFalse(JSONObject(json).getJSONObject("body").has("heart_rate_data"))
    }
}
