/*
 * Covers configure, connect and disconnect against the stub Samsung Health, checking the exact
 * order of listener events, the stored preferences and the state of the unique sync work. Grants
 * and connection errors are set on SamsungHealth before connect(), and idle() delivers the stub's
 * posted answers.
 */
package com.tordevo.shealth

import androidx.work.WorkInfo
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.SamsungHealth
import com.tordevo.shealth.prefs.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectorTest : ConnectorTestBase() {

    @Test
    fun configureStoresTokenAndIngestUrl() {
        HealthConnector(activity).configure(jwt("user-1"), "http://127.0.0.1:8080/", listener)

        assertEquals(listOf("configured:true"), events)
        val prefs = PrefsStore(activity)
        // The ingest path is appended to the given base URL, and the user id comes from the
        // token's subject.
        assertEquals("http://127.0.0.1:8080/v1.3/ingest/", prefs.apiUrl)
        assertEquals("user-1", prefs.userId)
    }

    @Test
    fun configureReportsEachInvalidValue() {
        val connector = HealthConnector(activity)
        connector.configure("not-a-jwt", "http://127.0.0.1:8080/", listener)
        // Each invalid value gets its own error, then configured:false, ConfigureNotSucceeded and
        // syncing:false, in that order.
        assertEquals(listOf("TokenNotValid", "configured:false", "ConfigureNotSucceeded", "syncing:false"), events)

        events.clear()
        // This token decodes but has an empty subject, so it is still rejected, and the URL is
        // reported after it.
        connector.configure(jwt(""), "not a url", listener)
        assertEquals(
            listOf("TokenNotValid", "ApiUrlNotValid", "configured:false", "ConfigureNotSucceeded", "syncing:false"),
            events,
        )
        // A failed configure stores no URL.
        assertEquals("", PrefsStore(activity).apiUrl)
    }

    /**
     * Eleven types, in the order in which the refused-permission errors are expected.
     */
    private val readTypes = listOf(
        "com.samsung.health.heart_rate", "com.samsung.health.height", "com.samsung.health.weight",
        "com.samsung.health.sleep_stage", "com.samsung.health.exercise", "com.samsung.shealth.step_daily_trend",
        "com.samsung.health.blood_glucose", "com.samsung.health.blood_pressure", "com.samsung.health.body_fat",
        "com.samsung.health.body_temperature", "com.samsung.health.oxygen_saturation",
    )

    private fun connectedConnector() = configuredConnector().apply {
        SamsungHealth.acceptedTypes += readTypes
        connect()
        idle()
    }

    @Test
    fun connectSchedulesSyncOnceAllowed() {
        SamsungHealth.acceptedTypes += readTypes
        val connector = configuredConnector()
        // Configuring alone does not make the connector configured; that takes a connect that
        // schedules the sync.
        assertFalse(connector.isConfigured())

        connector.connect()
        idle()

        assertEquals(listOf("configured:true", "syncing:true"), events)
        assertFalse(syncWork().single().state.isFinished)
        assertTrue(connector.isConfigured())

        // Permissions already held: scheduled again without asking.
        SamsungHealth.acceptedTypes.clear()
        connector.connect()
        idle()
        assertEquals(listOf("configured:true", "syncing:true", "syncing:true"), events)
    }

    @Test
    fun connectReportsEachRefusedPermission() {
        val connector = configuredConnector()
        connector.connect()
        idle()

        val refusedAll = listOf(
            "PermissionHeartRateNotAccepted", "PermissionHeightNotAccepted", "PermissionWeightNotAccepted",
            "PermissionSleepStageNotAccepted", "PermissionExerciseNotAccepted", "PermissionStepsDailyTrendNotAccepted",
            "PermissionBloodGlucoseNotAccepted", "PermissionBloodPressureNotAccepted", "PermissionBodyFatNotAccepted",
            "PermissionBodyTemperatureNotAccepted", "PermissionOxygenSaturationNotAccepted",
        )
        // One error for each refused type, then AcceptAtLeastOnePermission, and no sync is
        // scheduled.
        assertEquals(listOf("configured:true") + refusedAll + "AcceptAtLeastOnePermission", events)
        assertTrue(syncWork().isEmpty())
        assertFalse(connector.isConfigured())

        events.clear()
        SamsungHealth.acceptedTypes += "com.samsung.health.sleep_stage"
        connector.connect()
        idle()
        // A single accepted type is enough to schedule the sync; there is no configured event
        // because configure is not called again.
        assertEquals(refusedAll - "PermissionSleepStageNotAccepted" + "syncing:true", events)
        assertFalse(syncWork().single().state.isFinished)
    }

    @Test
    fun connectionFailureReportsItsReason() {
        val connector = configuredConnector()
        // With a resolution, each error code maps to its own reason; without one, code 2 gives
        // ConnectionNotAvailable.
        val reasons = mapOf(
            HealthConnectionErrorResult(2, true) to "SamsungHealthPleaseInstall",
            HealthConnectionErrorResult(4, true) to "SamsungHealthPleaseUpdate",
            HealthConnectionErrorResult(6, true) to "SamsungHealthPleaseEnable",
            HealthConnectionErrorResult(7, true) to "SamsungHealthPleaseUnlock",
            HealthConnectionErrorResult(9, true) to "SamsungHealthPleaseAgree",
            HealthConnectionErrorResult(1, true) to "SamsungHealthPleaseMakeAvailable",
            HealthConnectionErrorResult(2, false) to "ConnectionNotAvailable",
        )
        for ((error, reason) in reasons) {
            events.clear()
            SamsungHealth.connectionError = error
            connector.connect()
            idle()
            assertEquals(listOf(reason), events)
        }
        assertTrue(syncWork().isEmpty())
    }

    @Test
    fun connectAndDisconnectNeedConfigure() {
        val connector = HealthConnector(activity)
        // The failed configure leaves the connector unconfigured; the connection error would
        // report an install reason if connect went on to the store.
        connector.configure("not-a-jwt", server.url("/").toString(), listener)
        events.clear()
        SamsungHealth.connectionError = HealthConnectionErrorResult(2, true)

        connector.connect()
        idle()
        connector.disconnect()

        assertEquals(listOf("NotConfigured", "NotConfigured"), events)
    }

    @Test
    fun disconnectCancelsSync() {
        val connector = connectedConnector()
        events.clear()

        connector.disconnect()

        assertEquals(listOf("syncing:false"), events)
        // Disconnecting cancels the unique work and clears the configured state.
        assertEquals(WorkInfo.State.CANCELLED, syncWork().single().state)
        assertFalse(connector.isConfigured())
    }

    @Test
    fun reconfigureReschedulesOrCancelsEnabledSync() {
        val connector = connectedConnector()
        val first = syncWork().single().id
        events.clear()

        connector.configure(jwt("user-2"), server.url("/").toString(), listener)
        assertEquals(listOf("configured:true", "syncing:true"), events)
        // Reconfiguring while syncing schedules new work with a different id.
        val second = syncWork().single { !it.state.isFinished }.id
        assertNotEquals(first, second)

        connector.configure(jwt("user-2"), "not a url", listener)
        // An invalid reconfigure cancels the running sync.
        assertEquals(WorkInfo.State.CANCELLED, syncWork().single { it.id == second }.state)
        assertFalse(connector.isConfigured())
    }
}
