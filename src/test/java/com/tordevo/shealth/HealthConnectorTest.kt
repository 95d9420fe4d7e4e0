package com.tordevo.shealth

import com.tordevo.shealth.prefs.PrefsStore
import org.junit.Assert.assertEquals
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
        assertEquals("http://127.0.0.1:8080/v1.3/ingest/", prefs.apiUrl)
        assertEquals("user-1", prefs.userId)
    }

    @Test
    fun configureReportsEachInvalidValue() {
        val connector = HealthConnector(activity)
        connector.configure("not-a-jwt", "http://127.0.0.1:8080/", listener)
        assertEquals(listOf("TokenNotValid", "configured:false", "ConfigureNotSucceeded", "syncing:false"), events)

        events.clear()
        connector.configure(jwt(""), "not a url", listener)
        assertEquals(
            listOf("TokenNotValid", "ApiUrlNotValid", "configured:false", "ConfigureNotSucceeded", "syncing:false"),
            events,
        )
        assertEquals("", PrefsStore(activity).apiUrl)
    }
}
