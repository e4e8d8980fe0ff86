/*
 * Collects exercises, exercise events, data packs and global events from bound callers, stores
 * them in the local database, and later uploads them to the cloud API. Callers push items into Rx
 * subjects, and onCreate wires those subjects into the database store calls. A shared flowControl
 * flag holds back events and data packs while an exercise is being stored, so they are written
 * only after the exercise they belong to. sync reads the stored exercises, creates cloud records
 * for those without an id, uploads their packs and events, and then deletes the items it sent.
 * Login state lives in the token manager, and the current user lives in the "user" preferences.
 */
package com.galdazo.stella.bio.cloud

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log

import com.crashlytics.android.Crashlytics
import com.galdazo.stella.bio.components.FloatArrayList
import com.galdazo.stella.bio.driver.DeviceInfo
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import io.fabric.sdk.android.Fabric
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.realm.RealmList
import io.realm.RealmObject

import java.util.concurrent.TimeUnit

class DataService : Service() {
    /**
     * Every local read and write in this service goes through this database object.
     */
    private val database = Database()

    /**
     * These are PublishSubjects, so an item emitted with no subscriber is dropped. The
     * subscriptions are made in onCreate, so items pushed before onCreate runs are lost.
     */
    private var exercisePublisher = PublishSubject.create<Exercise>()
    private var exerciseEventPublisher = PublishSubject.create<ExerciseEvent>()
    private var dataPackPublisher = PublishSubject.create<DataPack>()
    private var globalEventPublisher = PublishSubject.create<GlobalEvent>()

    // Holds back buffered exercise events and data packs while a new exercise is being stored
    private val flowControl = BehaviorSubject.createDefault<Boolean>(true)

    /**
     * Lazy, so the system service is looked up only when sendStartData first runs.
     */
    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    private val logTag = this::class.java.simpleName
    /**
     * The getter is renamed so it does not clash on the JVM with the explicit getLoggedUser()
     * below, which would otherwise share the signature getLoggedUser().
     */
    @get:JvmName("loggedUser")
    var loggedUser: UserData? = null
    fun getLoggedUser() = loggedUser

    /**
     * Returned from onBind, so bound clients reach this service instance through it.
     */
    var binder = CloudLocalBinder()
    /**
     * Skips values of type RealmList and fields declared on RealmObject itself, so a Realm model
     * serializes only its own fields. Used for the stored user JSON and for channelsInfo.
     */
    var GSON = GsonBuilder()
            .setExclusionStrategies(object : ExclusionStrategy {
                override fun shouldSkipClass(clazz: Class<*>?): Boolean {
                    return clazz == RealmList::class.java
                }

                override fun shouldSkipField(f: FieldAttributes?): Boolean {
                    return f?.declaringClass == RealmObject::class.java
                }

            })
            .create()

    /**
     * Holds the login tokens. isLogged and sync read its logged flag.
     */
    private val tokenManager by lazy {
        TokenManager(this)
    }

    /**
     * Assigned in onCreate; reading it earlier throws.
     */
    private lateinit var handler: Handler

    /**
     * isAnonymous recognises this account only by its "anonymous@" email prefix.
     */
    fun anonymousLogin() = login("anonymous@cloud.example", "anonymous")

    /**
     * A timestamp of 0 means unset and is replaced by the current epoch time in seconds, for
     * example 5250 ms becomes 5. Re-emitting the current flowControl value flushes the buffered
     * events right away when it is true. When it is false, the value is filtered out and the event
     * stays buffered.
     */
    fun exerciseEvent(event: ExerciseEvent) {
        if (event.timestamp == 0L)
            event.timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        exerciseEventPublisher.onNext(event)
        flowControl.onNext(flowControl.value)
    }

    fun getCalibrationData(appId: String): CalibrationData? {
        return database.getCalibrationData(appId)
    }

    fun getTraining(id: String): Single<Training> {
        return database.getTraining(id)
    }

    /**
     * concatDelayError emits the cached local list first, then the remote list, which is also
     * saved locally. A remote error is delivered only after the local list, so subscribers still
     * receive cached trainings while offline.
     */
    fun getTrainings(): Observable<List<Training>> {
        val observableList = ArrayList<Observable<List<Training>>>()

        observableList += database.getTrainings().toObservable()

        observableList += EgzoCloudAPI.getTrainings(tokenManager).doOnSuccess { database.storeTrainings(it) }.toObservable()

        return Observable.concatDelayError(observableList)
    }

    /**
     * On success the response is cached in the "version" preferences along with last_checked in
     * milliseconds. On any error the cached values are returned instead; if nothing was ever
     * cached, that means a null name and 0 for every number.
     */
    fun getVersion(): Single<VersionInfo> {
        return EgzoCloudAPI.getVersion()
                .doOnSuccess {
                    Log.d(logTag, "Version info: $it")

                    getSharedPreferences("version", Context.MODE_PRIVATE)?.edit()
                            ?.putInt("must_update_code", it.mustUpdateCode)
                            ?.putInt("latest_version_code", it.latestVersionCode)
                            ?.putString("latest_version_name", it.latestVersionName)
                            ?.putLong("last_checked", System.currentTimeMillis())
                            ?.apply()
                }.onErrorResumeNext {
                    with(getSharedPreferences("version", Context.MODE_PRIVATE)) {
                        Single.just(VersionInfo(
                                getString("latest_version_name", null),
                                getInt("latest_version_code", 0),
                                getInt("must_update_code", 0),
                                getLong("last_checked", 0)
                        ))
                    }
                }
    }

    /**
     * Uses the same zero-timestamp rule as exerciseEvent, but this stream is not gated by
     * flowControl.
     */
    fun globalEvent(event: GlobalEvent) {
        if (event.timestamp == 0L)
            event.timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())

        globalEventPublisher.onNext(event)
    }

    fun isAnonymous(): Boolean {
        // Returns false when no user is logged in or the user's email is null.
        return loggedUser?.email?.startsWith("anonymous@") ?: false
    }

    fun isLogged(): Boolean {
        return tokenManager.logged
    }

    /**
     * The API yields a pair. The map persists the pair's UserData and emits only that; the String
     * half is not used here.
     */
    fun login(user: String, password: String): Observable<UserData> {
        return EgzoCloudAPI.login(tokenManager, user, password)
                .map {
                    storeUser(it)

                    it.second
                }
    }

    private fun storeUser(pair: Pair<String, UserData>) {
        // commit writes synchronously, so the saved user is on disk before login's stream emits.
        getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("user", GSON.toJson(pair.second)).commit()
        loggedUser = pair.second
    }

    /**
     * Clears the tokens, the in-memory user and the whole "user" preferences file.
     */
    fun logout() {
        tokenManager.clear()
        loggedUser = null
        getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit()
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Initializes Fabric once, restores the saved user, and connects the storage pipelines. If the
     * saved JSON fails to parse, the error is logged and loggedUser stays null.
     */
    override fun onCreate() {
        super.onCreate()

        getSharedPreferences("user", Context.MODE_PRIVATE).apply {
            Crashlytics.getInstance()
            if (!Fabric.isInitialized()) {
                Fabric.with(this@DataService, Crashlytics())
            }

            if (contains("user"))
                try {
                    loggedUser = GSON.fromJson(getString("user", null), UserData::class.java)
                    // The crash reporter user id is "U" followed by the user id, for example
                    // "U42".
                    Crashlytics.getInstance().core.setUserIdentifier("U${loggedUser?.id}")
                } catch (e: Exception) {
                    Log.e(logTag, "", e)
                }
        }

        // Each new exercise first sets flowControl to false and then goes to storeExercise.
        // publish().connect() makes this one storage stream hot and started now, so the event and
        // data pack pipelines share it instead of storing the exercise again.
        val storedExercise = exercisePublisher.doOnNext {
            flowControl.onNext(false)
        }.let {
            database.storeExercise(it).publish().apply { connect() }
        }

        // After each storage notification, flowControl is set back to true. That releases the
        // buffered events as one list, which flatMap then splits back into single events. For
        // example, event E1 arrives while the flag is false and is held; the exercise is stored,
        // the flag becomes true, and [E1] is written.
        storedExercise.doOnEach { flowControl.onNext(true) }.apply {
            database.storeExerciseEvents(
                    this,
                    exerciseEventPublisher.buffer(flowControl.filter { it }).flatMap { Observable.fromIterable(it) }
            )
        }
        // Data packs depend on the same stored-exercise stream and use the same gated buffer as
        // events.
        database.storeDataPack(
                storedExercise,
                dataPackPublisher.buffer(flowControl.filter { it }).flatMap { Observable.fromIterable(it) }
        )

        // Global events belong to no exercise, so they are stored without waiting on flowControl.
        database.storeGlobalEvents(globalEventPublisher)

        // The Handler binds to the Looper of the thread that runs onCreate.
        handler = Handler()
    }

    /**
     * ACTION_SYNC_DATA runs sync and then calls scheduleDataUpload with this service once sync
     * finishes. Any other action is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_SYNC_DATA -> sync { scheduleDataUpload(this) }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    fun sendStartData() {
        val jsonObject = JsonObject()
        val location = JsonObject()

        // The second argument restricts the choice to enabled providers; if none is enabled, the
        // location block is skipped.
        val provider = locationManager.getBestProvider(Criteria(), true)
        if (provider != null)
            // The location key is left out when there is no last known fix or when location
            // permission is missing; the SecurityException is logged.
            try {
                val lastKnownLocation = locationManager.getLastKnownLocation(provider)
                if (lastKnownLocation != null) {
                    location.addProperty("latitude", lastKnownLocation.latitude)
                    location.addProperty("longitude", lastKnownLocation.longitude)
                    jsonObject.add("location", location)

                }
            } catch (e: SecurityException) {
                Log.e(logTag, "Location exception", e)
            }

        val device = JsonObject()
        device.addProperty("model", Build.MODEL)
        device.addProperty("manufacturer", Build.MANUFACTURER)
        device.addProperty("product", Build.PRODUCT)
        device.addProperty("unique_id", Build.SERIAL)
        jsonObject.add("device", device)

        val os = JsonObject()
        os.addProperty("brand", Build.BRAND)
        os.addProperty("release", Build.VERSION.RELEASE)
        os.addProperty("sdk", Build.VERSION.SDK_INT)
        jsonObject.add("os", os)

        // The start data travels as a global event named app.start with the JSON as its value.
        globalEvent(GlobalEvent("app.start", value = jsonObject.toString()))
    }

    /**
     * Builds the exercise metadata JSON and publishes a new Exercise. Publishing it closes the
     * flowControl gate until the exercise is stored.
     */
    fun startExercise(appId: String, deviceInfo: DeviceInfo?, timestamp: Long, channelsInfo: Array<ChannelsInfo>? = null, trainingId: String? = null, exerciseIdx: Long? = null) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("app", appId)

        channelsInfo?.let {
            jsonObject.add("emg_data", GSON.toJsonTree(it))
        }

        val device = JsonObject()
        device.addProperty("model", Build.MODEL)
        device.addProperty("manufacturer", Build.MANUFACTURER)
        device.addProperty("product", Build.PRODUCT)
        jsonObject.add("device", device)

        val os = JsonObject()
        os.addProperty("brand", Build.BRAND)
        os.addProperty("release", Build.VERSION.RELEASE)
        os.addProperty("sdk", Build.VERSION.SDK_INT)
        jsonObject.add("os", os)

        val application = JsonObject()
        application.addProperty("version", "0.14.2")
        application.addProperty("version_code", 122)
        jsonObject.add("application", application)

        deviceInfo?.let {
            val version = JsonObject()
            version.addProperty("type", it.type)
            version.addProperty("subtype", it.subtype)
            version.addProperty("soft", it.software)
            version.addProperty("hard", it.hardware)
            version.addProperty("sn", it.serialNumberValue)
            version.addProperty("version_code", 122)
            jsonObject.add("version", version)

            try {
                // The serial number is read as hexadecimal, so "00A1F3" gives 41459, and a missing
                // serial gives 0. A non-hex serial is logged and the did key is left out.
                jsonObject.addProperty("did", (it.serialNumber ?: "000000").toInt(16).toLong())
            } catch (e: Exception) {
                Log.w(logTag, "Strange serial number: ${it.serialNumber}")
            }
        }

        Log.i(logTag, "Starting exercise for $appId training=$trainingId/$exerciseIdx")
        // The exercise has no cloud id yet; sync assigns one when it creates the exercise
        // remotely.
        val exercise = Exercise(name = "stella_bio.default", timestamp = timestamp, extra = jsonObject.toString(), trainingId = trainingId, exerciseIdx = exerciseIdx)
        try {
            // Uses the same hex parse as above, so on failure exercise.did keeps its default
            // value.
            exercise.did = (deviceInfo?.serialNumber ?: "000000").toInt(16).toLong()
        } catch (e: Exception) {
            Log.w(logTag, "Strange serial number: ${deviceInfo?.serialNumber}")
        }

        Log.i(logTag, "Creating new exercise ${exercise.extra}")
        exercisePublisher.onNext(exercise)
    }

    /**
     * Sends a "finished" exercise event carrying the completed flag, through the same gated path
     * as other events.
     */
    fun stopExercise(completed: Boolean) {
        Log.i(logTag, "Stopping exercise")
        val jsonObject = JsonObject()
        jsonObject.addProperty("completed", completed)

        exerciseEvent(ExerciseEvent(name = "finished", value = jsonObject.toString()))
    }

    fun storeAppCalibrationData(appId: String, samples: Map<Int, FloatArrayList>) {
        CalibrationData().apply {
            this.appId = appId

            samples.forEach { (channel, data) ->
                this.samplesPerChannel += ChannelCalibrationData().apply {
                    this.channel = channel
                    // Copies only the first data.size values of data.array, for example indices 0
                    // to 2 when size is 3, because the backing array can be longer.
                    for (i in 0 until data.size)
                        this.data.add(data.array[i])
                }
            }
        }.let {
            database.storeCalibrationData(it)
        }
    }

    /**
     * Uses the same flush-or-hold rule as exerciseEvent.
     */
    fun storeDataPack(dataPack: DataPack) {
        dataPackPublisher.onNext(dataPack)
        flowControl.onNext(flowControl.value)
    }

    /**
     * Exposes the service both through getService() and through a service property whose getter is
     * named service() for Java callers.
     */
    inner class CloudLocalBinder : Binder() {
        fun getService() = this@DataService
        val service: DataService @JvmName("service") get() = this@DataService
    }

    /**
     * sync checks this flag only after each upload inside its loops, and a set flag breaks the
     * loop that is running.
     */
    class SyncHandler {
        var canceled = false

        fun cancel() {
            canceled = true
        }
    }

    /**
     * When not logged in, this calls onFinished at once and returns null. Otherwise it processes
     * the stored exercises on the io scheduler and returns a handle that can cancel the upload
     * loops.
     */
    fun sync(onFinished: () -> Unit): SyncHandler? {
        if (!tokenManager.logged) {
            onFinished()
            return null
        }

        val handler = SyncHandler()
        database.getExercises().subscribeOn(Schedulers.io()).subscribe({
            try {
                // A finished exercise with no events and no data is deleted locally without ever
                // being sent.
                if (it.finished && it.events.isEmpty() && it.data.isEmpty()) {
                    try {
                        Log.i(logTag, "Deleting empty exercise ${it.name}")
                        database.transaction { it.deleteFromRealm() }
                    } catch (e: Exception) {
                        Log.e(logTag, "Delete sent error", e)
                    }
                    return@subscribe
                }

                // An exercise with no cloud id and no content is skipped and stays stored.
                // Otherwise it is created remotely from an unmanaged copy, and the first returned
                // id is saved. A response that is not ok throws, which skips this exercise.
                if (it.id == null) {
                    if (it.events.isEmpty() && it.data.isEmpty())
                        return@subscribe

                    val exerciseResponse = EgzoCloudAPI.startExerciseSync(tokenManager, database.unmanagedClone(it))
                    database.transaction {
                        it.id = exerciseResponse.data?.get(0)
                    }

                    if (!exerciseResponse.ok)
                        throw Exception("Unable to create exercise")
                }
            } catch (e: Exception) {
                Log.e(logTag, "Cloud update error", e)
                return@subscribe
            }

            Log.i(logTag, "Id=${it.id} Name=${it.extra}  datapacks=${it.data.size} events=${it.events.size} ")

            // Counts both data packs and events that were sent.
            var eventsSent = 0
            // Deleting the collected items in finally removes those already uploaded even when a
            // later upload throws, so they are not sent twice.
            val sentList = ArrayList<RealmObject>()
            try {
                for (dataPack in it.data) {
                    // Each pack is tagged with the exercise's cloud id inside a transaction before
                    // it is uploaded.
                    database.transaction {
                        dataPack.exercise_id = it.id
                    }
                    EgzoCloudAPI.sendDataSync(tokenManager, dataPack)
                    sentList += dataPack
                    eventsSent += 1
                    if (handler.canceled)
                        break
                }

                val removeEvents = ArrayList<ExerciseEvent>()
                for (event in it.events) {
                    database.transaction {
                        event.exercise_id = it.id
                    }
                    EgzoCloudAPI.sendExerciseEvent(tokenManager, database.unmanagedClone(event))
                    sentList += event
                    eventsSent += 1
                    if (handler.canceled)
                        break
                }

                database.transaction {
                    it.events.removeAll(removeEvents)
                }

                if (it.finished && it.events.isEmpty() && it.data.isEmpty()) {
                    Log.d(logTag, "Removing exercise ${it.id}")
                    database.remove(it)
                }
            } catch (e: Exception) {
                Log.e(logTag, "Error: $e")
                e.printStackTrace()
            } finally {
                try {
                    database.transaction {
                        for (i in sentList)
                            i.deleteFromRealm()
                    }
                } catch (e: Exception) {
                    Log.e(logTag, "Delete sent error", e)
                }
            }

            if (eventsSent > 0) {
                Log.i(logTag, "Sent $eventsSent data packs and events")
            }
        }, {
            Log.e(logTag, "Error: $it")
            it.printStackTrace()
            onFinished()
        }, {
            Log.i(logTag, "Data sync completed")
            onFinished()
        })

        // Each sync call subscribes again to the stored global events. An event is sent only while
        // logged in and is removed after sending; send errors are logged and the event stays
        // stored.
        database.globalEvents.subscribe({
            try {
                if (tokenManager.logged) {
                    EgzoCloudAPI.sendGlobalEvent(tokenManager, database.unmanagedClone(it))
                    database.remove(it)
                }
            } catch (e: Exception) {
                Log.e(logTag, "Event send error", e)
            }
        })

        return handler
    }

    companion object {
        /**
         * The intent action that onStartCommand maps to sync.
         */
        val ACTION_SYNC_DATA = "ACTION_SYNC_DATA"
    }
}
