/*
 * Checks DataService against a CloudServer running on a local port. It covers login and logout,
 * with the token and user kept in the "user" preferences, anonymous login, and trainings that come
 * first from the cache and then from the server. It also covers version info with its cached
 * fallback, and the upload of a recorded exercise by DataUploadJob. setUp wipes the Realm, points
 * the cloud URL at the server and starts the services through AppHost. Tests that stop the server
 * early use that to force network failures.
 */
package com.galdazo.stella.bio.cloud

import android.app.Service
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import com.galdazo.stella.bio.await
import com.galdazo.stella.bio.storedExercises
import com.galdazo.stella.bio.driver.DeviceService
import com.galdazo.stella.bio.driver.DeviceServiceLocalBinder
import com.galdazo.stella.bio.profiles.AppProfile
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AppHost
import standin.CloudServer

@RunWith(RobolectricTestRunner::class)
class CloudTest {

    private val server = CloudServer()
    private lateinit var services: Map<Class<out Service>, Service>
    private lateinit var service: DataService

    @Before
    fun setUp() {
        Realm.deleteRealm(Realm.getDefaultConfiguration())
        System.setProperty("stella.cloud.url", server.start(0))
        services = AppHost.start(RuntimeEnvironment.getApplication())
        service = services[DataService::class.java] as DataService
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * result takes either the emitted user or the error, and await returns whichever arrives
     * first; callers check its type.
     */
    private fun login(user: String = "patient@cloud.example", password: String = "stella"): Any {
        var result: Any? = null
        service.login(user, password).subscribe({ result = it }, { result = it })
        return await("login") { result }
    }

    @Test
    fun loginStoresTokenAndUserAndFailsAsTheServerSays() {
        // A wrong password gives a LoginException and leaves the user logged out.
        assertTrue(login("patient@cloud.example", "wrong") is LoginException)
        assertFalse(service.isLogged())

        val user = login() as UserData
        assertEquals("Ana", user.firstname)
        assertTrue(service.isLogged())
        // Both the token and the user, including the email, are stored in the "user" preferences.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
        assertTrue(prefs.getString("token", null) != null)
        assertTrue(prefs.getString("user", null)!!.contains("patient@cloud.example"))
        // A freshly created DataService reads the same user back, so the login survives a new
        // service instance.
        assertEquals(user, Robolectric.buildService(DataService::class.java).create().get().getLoggedUser())

        service.logout()
        assertFalse(service.isLogged())
        assertEquals(null, service.getLoggedUser())

        // With the server down, the same login fails with a CloudException rather than a
        // LoginException.
        server.stop()
        assertTrue(login() is CloudException)
    }

    @Test
    fun anonymousLoginIsTreatedAsAnonymous() {
        var user: UserData? = null
        service.anonymousLogin().subscribe { user = it }
        await("anonymous login") { user }
        assertTrue(service.isLogged())
        assertTrue(service.isAnonymous())
    }

    @Test
    fun trainingsComeCachedFirstThenFromTheServerAndAreStored() {
        val loggedOut = ArrayList<Any>()
        // Without a token, getTrainings first emits an empty list and then fails, and both land in
        // loggedOut.
        service.getTrainings().subscribe({ loggedOut.add(it) }, { loggedOut.add(it) })
        await("an answer without a token") { if (loggedOut.size == 2) loggedOut else null }
        assertEquals(emptyList<Training>(), loggedOut[0])
        assertTrue("non-2xx is an error", loggedOut[1] is CloudException)

        login()
        val lists = ArrayList<List<Training>>()
        service.getTrainings().subscribe { lists.add(it) }
        // Once logged in, getTrainings emits twice, and the second list is the server's.
        await("cloud trainings") { if (lists.size == 2) lists else null }
        assertEquals(listOf("Pelvic floor, week 1"), lists[1].map { it.name })
        assertEquals(2, lists[1][0].exercises.size)

        val cached = ArrayList<List<Training>>()
        // The trainings are stored asynchronously, so each poll resubscribes with take(1), keeping
        // only the cached first emission, until that emission is non-empty.
        await("stored trainings") {
            cached.clear()
            service.getTrainings().take(1).subscribe { cached.add(it) }
            cached.firstOrNull()?.takeIf { it.isNotEmpty() }
        }
        var training: Training? = null
        service.getTraining("t1").subscribe { t -> training = t }
        assertEquals("Quick flicks", await("training t1") { training }.exercises[0].name)
    }

    @Test
    fun versionComesFromTheServerElseFromTheCache() {
        var info: VersionInfo? = null
        service.getVersion().subscribe { v -> info = v }
        // The first answer comes from the server. Once the server is stopped, getVersion still
        // answers, with the cached values.
        assertEquals(130, await("version") { info }.latestVersionCode)
        server.stop()
        info = null
        service.getVersion().subscribe { v -> info = v }
        assertEquals(100, await("cached version") { info }.mustUpdateCode)
    }

    /** The stored exercise of the game; screens of other tests may still be recording theirs. */
    private fun game() = storedExercises()
            .firstOrNull { it.extra.contains("\"app\":\"com.example.arcade\"") }

    @Test
    fun recordedExerciseAndEventsAreUploadedByTheScheduledJob() {
        login()
        val deviceBinder = services[DeviceService::class.java]!!.onBind(Intent())
        // The DataCollector is built directly on the DataService and on the device service taken
        // from the binder.
        val collector = DataCollector(service, (deviceBinder as DeviceServiceLocalBinder).service)
        // A profile without an id goes by its package name.
        val profile = AppProfile().apply { packageName = "com.example.arcade" }
        // select and then resume start the recording. The await waits for the exercise row to
        // exist before samples are put in.
        collector.select(profile, null)
        collector.resume()
        // Packs that come while the exercise is still being stored can miss it (left as it is).
        await("exercise stored") { game() }
        // The 6000 heart-rate samples cycle through 60..64. With 5000 four-byte values per pack,
        // they fill two packs, which matches data.size == 2.
        for (i in 0 until 6000) collector.putSample("hrb.polar", 60f + i % 5, 10)
        // finish(true) adds the "finished" event with completed true, and sendStartData leads to
        // the "app.start" event the server receives.
        collector.finish(true)
        service.sendStartData()

        // Scheduling leaves exactly one pending job, and it runs DataUploadJob.
        scheduleDataUpload(RuntimeEnvironment.getApplication())
        val scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)
        val job = scheduler.allPendingJobs.single()
        assertEquals(DataUploadJob::class.java.name, job.service.className)

        val stored = await("exercise stored with its data") {
            game()?.takeIf { it.data.size == 2 && it.events.size == 1 }
        }
        // The stored exercise has no id until it has been uploaded.
        assertEquals(null, stored.id)

        // Robolectric's JobScheduler never runs jobs, so the job's onStartJob is called by hand.
        val uploadJob = Robolectric.buildService(DataUploadJob::class.java).create().get()
        uploadJob.onStartJob(null)
        val exercise = await("upload") { server.exercises().firstOrNull { it.events.size == 1 && it.data.get("extra").asString.contains("arcade") } }
        assertEquals("stella_bio.default", exercise.data.get("name").asString)
        assertEquals(listOf("hrb.polar", "hrb.polar"), exercise.packs.map { String(it["name"]!!) })
        // The first pack holds 5000 four-byte values, and the remaining 1000 samples form the
        // second pack.
        assertEquals(5000 * 4, exercise.packs[0]["data"]!!.size)
        assertEquals("finished", exercise.events[0].get("name").asString)
        assertEquals("{\"completed\":true}", exercise.events[0].get("value").asString)
        await("start data") { server.applianceEvents().firstOrNull { it.get("name").asString == "app.start" } }
        // After the upload, the local exercise keeps its new id, while its data and events are
        // deleted.
        await("sent items deleted") {
            game()?.takeIf { it.data.isEmpty() && it.events.isEmpty() && it.id != null }
        }
        await("global events deleted") {
            Realm.getDefaultInstance().where(GlobalEvent::class.java).findAll().none { it.name == "app.start" }.takeIf { it }
        }
    }
}
