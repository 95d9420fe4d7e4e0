/*
 * Gives each test a fresh stub Samsung Health, a Robolectric activity, a WorkManager built by hand
 * and a mock server that answers every request. The WorkManager's executors run each task on the
 * thread that hands it over. The listener writes each callback into events as one string, so tests
 * compare the exact order of reports, and idle() delivers the answers that the stubs post to the
 * main looper.
 */
package com.tordevo.shealth

import android.app.Activity
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.samsung.android.sdk.healthdata.SamsungHealth
import java.util.Base64
import java.util.concurrent.Executor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * An Activity with WorkManager installed as an app's merged manifest would, and a listener that
 * records what the connector reports.
 */
abstract class ConnectorTestBase {
    lateinit var activity: Activity
    lateinit var workManager: WorkManagerImpl
    val events = mutableListOf<String>()
    /** The app's ingest API, accepting every post. */
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // A default MockResponse, status 200, for every request.
            override fun dispatch(request: RecordedRequest) = MockResponse()
        }
    }

    val listener = object : HealthConnector.SyncListener {
        override fun onConfigured(result: Boolean) { events += "configured:$result" }
        override fun onSyncingChanged(syncing: Boolean) { events += "syncing:$syncing" }
        // Only the error's reason name is recorded.
        override fun onError(error: TordeVoSHealthError) { events += error.reason.name }
    }

    @Before
    fun installWorkManager() {
        // SamsungHealth is one object for the whole process, so records and grants from an earlier
        // test would otherwise remain.
        SamsungHealth.reset()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val direct = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
        // The last argument selects WorkManager's test database.
        workManager = WorkManagerImpl(activity, config, WorkManagerTaskExecutor(config.taskExecutor), true)
        // Makes WorkManager's getInstance return this instance, which the connector then schedules
        // on.
        WorkManagerImpl.setDelegate(workManager)
    }

    @After
    fun resetWorkManager() {
        workManager.workDatabase.close()
        // Cleared so that the next test installs its own.
        WorkManagerImpl.setDelegate(null)
        server.shutdown()
    }

    /** The connector configured against the local ingest API. */
    fun configuredConnector() = HealthConnector(activity).apply { configure(jwt("user-1"), server.url("/").toString(), listener) }

    /**
     * The connector's sync must be unique work under this name for the tests to find it.
     */
    fun syncWork(): List<WorkInfo> = workManager.getWorkInfosForUniqueWork("BackgroundWorker").get()

    /**
     * An unsigned token whose payload claim "a" holds the subject; the tests show it stored as
     * userId, and an empty subject rejected.
     */
    fun jwt(subject: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString("""{"a":"$subject"}""".toByteArray())
        return "$header.$payload.signature"
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
