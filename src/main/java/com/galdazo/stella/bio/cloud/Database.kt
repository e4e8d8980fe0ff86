/*
 * Wraps a Realm database that holds calibration data, exercises with their data packs and events,
 * global events and trainings. Every access goes through openRealm, which returns the calling
 * thread's default Realm instance and, if opening fails, wipes the default database and opens a
 * fresh one. Most writes and streamed reads are moved onto one shared single-thread scheduler, so
 * the repeated openRealm calls inside a transaction all reach that thread's instance.
 * storeExercise produces the managed exercises that storeDataPack and storeExerciseEvents pair
 * with each incoming item before appending it. Write failures are logged, not propagated.
 */
package com.galdazo.stella.bio.cloud

import android.util.Log
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.toObservable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObject
import kotlin.io.use

class Database {
    /**
     * Logging tag
     */
    private val tag = this.javaClass.simpleName

    /**
     * Default scheduler common for all
     */
    private val scheduler = Schedulers.single()

    /**
     * Open Realm with fallback of removing current database and creating a new one
     */
    private fun openRealm(): Realm {
        // A failure to open, for example on an incompatible file, is only logged, and the code
        // falls through to the delete-and-reopen path below.
        try {
            return Realm.getDefaultInstance()
        } catch (e: Exception) {
            Log.e(tag, "Recreating database beacuse of error", e)
        }
        // Deleting the default configuration discards all stored data; the reopen below is not
        // guarded, so a second failure reaches the caller.
        Realm.deleteRealm(Realm.getDefaultConfiguration())
        return Realm.getDefaultInstance()
    }

    /**
     * Close current thread instance of Realm
     */
    fun close() {
        // Realm instances are confined to their thread, so this acts only on the calling thread's
        // instance.
        openRealm().close()
    }

    /**
     * Read calibration data for given app id
     */
    fun getCalibrationData(appId: String): CalibrationData? {
        // findFirst yields null when no row has a matching appId, so the method then returns null.
        val data = openRealm().where(CalibrationData::class.java)?.equalTo("appId", appId)?.findFirst()
        // The detached copy can still be read after the instance closes or on another thread.
        return if (null != data) openRealm().copyFromRealm(data) else null
    }


    /**
     * Get all registered exercises
     */
    fun getExercises(): Observable<Exercise> {
        // defer runs the query at subscription time on the scheduler thread, so the emitted
        // objects, which stay managed, belong to the same thread they are observed on.
        return Observable.defer { openRealm().where(Exercise::class.java).findAll().toObservable() }
                .observeOn(scheduler).subscribeOn(scheduler)
    }

    /**
     * Get registered global events
     */
    val globalEvents: Observable<GlobalEvent>
        get() = Observable.defer { openRealm().where(GlobalEvent::class.java).findAll().toObservable() }
                .observeOn(scheduler).subscribeOn(scheduler)

    /**
     * Get single training in asynchronous manner
     */
    fun getTraining(id: String): Single<Training> {
        // There is no subscribeOn, so the query runs on the subscribing thread; only delivery
        // moves to the scheduler.
        return Single.defer {
            val training = openRealm().where(Training::class.java).equalTo("id", id).findFirst()
            if (null != training) {
                Single.just(openRealm().copyFromRealm(training))
            } else {
                // An unknown id ends the Single with an error rather than emitting null.
                Single.error(NoSuchElementException("No training $id"))
            }
        }.observeOn(scheduler)
    }

    /**
     * Get all trainings stored in database
     */
    fun getTrainings(): Single<List<Training>> {
        // Runs eagerly on the caller's thread when the method is called, not at subscription; an
        // empty table gives a Single of an empty list.
        val list = openRealm().copyFromRealm(openRealm().where(Training::class.java).findAll())
        return list.toObservable().toList()
    }

    /**
     * Remove object from Realm
     */
    fun <T : RealmObject> remove(obj: T) {
        // Runs synchronously on the calling thread, so obj must be managed by that thread's Realm.
        openRealm().executeTransaction(DeleteTransaction(obj))
    }

    /**
     * Store calibration data into Realm
     */
    fun storeCalibrationData(calData: CalibrationData) {
        // The call returns before the write; copyToRealmOrUpdate upserts by primary key, so
        // storing the same appId twice replaces the earlier row.
        Observable.just(calData)
                .subscribeOn(scheduler).observeOn(scheduler)
                .subscribe({ calData ->
                    try {
                        openRealm().beginTransaction()
                        try {
                            openRealm().copyToRealmOrUpdate(calData)
                            openRealm().commitTransaction()
                        } catch (e: Exception) {
                            Log.e(tag, "Calibration data store error", e)
                            openRealm().cancelTransaction()
                        }

                    } catch (e: Exception) {
                        // Catches failures in beginTransaction itself, where there is no
                        // transaction to cancel.
                        Log.e(tag, "Unable to store calibration data", e)
                    }
                })
    }

    /**
     * Store arriving data pack into Realm
     */
    fun storeDataPack(exercise: Observable<Exercise>, dataPacks: Observable<DataPack>) {
        val observable = dataPacks
                .subscribeOn(scheduler)
                .observeOn(scheduler)

        val scheduledExercise = exercise.subscribeOn(scheduler).observeOn(scheduler)

        // withLatestFrom drops any pack that arrives before the exercise stream has emitted, and
        // later packs attach to the most recent exercise.
        val storedPacks = observable.withLatestFrom(scheduledExercise,
                BiFunction<DataPack, Exercise, DataPack> { pack, exercise ->
                    assert(exercise!!.isManaged) { "Storing data pack to unmanaged object " }
                    // These checks only run when assertions are enabled; otherwise an invalid
                    // exercise fails inside the transaction and is logged.
                    assert(exercise.isValid) { "Storing data pack to invalidated object " }

                    openRealm().beginTransaction()
                    try {
                        // The pack takes the exercise's timestamp, overwriting its own.
                        pack.timestamp = exercise.timestamp
                        exercise.data.add(pack)
                        openRealm().commitTransaction()
                    } catch (e: Exception) {
                        Log.e(tag, "Data pack store error", e)
                        openRealm().cancelTransaction()
                    }

                    // The pack is passed on whether or not the commit succeeded.
                    pack
                })
        // Items are discarded; an upstream error is logged and ends the storing subscription.
        storedPacks.observeOn(scheduler).subscribeOn(scheduler)
                .subscribe(IgnoreDataPackConsumer) {
                    Log.e(tag, "Unable to store data pack", it)
                }
    }

    /**
     * Add exercise info to database,
     * returns managed exercise
     */
    fun storeExercise(exercise: Observable<Exercise>): Observable<Exercise> {

        // Lazy: nothing is stored until the returned Observable is subscribed.
        return exercise
                .observeOn(scheduler)
                .subscribeOn(scheduler)
                .flatMap { exercise ->
                    if (!exercise.isManaged) {
                        // This reference to the thread's Realm stays open, so that the returned
                        // managed exercise stays valid.
                        openRealm().let { realm ->
                            try {
                                // Marking the others finished and inserting the new exercise share
                                // one transaction, so after a commit the new exercise is the only
                                // unfinished one.
                                realm.beginTransaction()
                                /*
                                Mark all other exercises as finished
                                 */
                                for (other in realm.where(Exercise::class.java).findAll()) {
                                    other.finished = true
                                }
                                // copyToRealm inserts rather than upserts, so an exercise whose
                                // primary key already exists throws and is handled by the catch
                                // below.
                                val managedExercise = realm.copyToRealm(exercise)
                                realm.commitTransaction()
                                if (null != managedExercise) {
                                    return@flatMap Observable.just(managedExercise)
                                }
                            } catch (e: Exception) {
                                Log.e(tag, "Exercise store error", e)
                                realm.cancelTransaction()
                            }
                        }
                    }
                    // Reached for exercises that were already managed and after a failed store, in
                    // which case the original unmanaged exercise is emitted.
                    Observable.just(exercise)
                }
    }

    /**
     * Store exercise event into Realm
     */
    fun storeExerciseEvents(exercise: Observable<Exercise>, events: Observable<ExerciseEvent>) {
        // Unlike storeDataPack, the exercise stream is not moved to the scheduler here, so it must
        // already emit exercises managed on that thread, such as those from storeExercise.
        val observable = events.subscribeOn(scheduler).observeOn(scheduler)

        val storedEvents = observable.withLatestFrom(exercise,
                BiFunction<ExerciseEvent, Exercise, ExerciseEvent> { event, exercise ->
                    assert(exercise!!.isManaged) { "Storing event pack to unmanaged object" }
                    assert(exercise.isValid) { "Storing event pack to invalidated object" }
                    // Events are only meant for the current exercise; storeExercise marks all
                    // older ones finished.
                    assert(!exercise.finished) { "Adding events to finished exercise " + exercise.id }

                    openRealm().beginTransaction()
                    try {
                        // The event records its owner's id in addition to being added to the
                        // exercise's events list.
                        event.exercise_id = exercise.id
                        exercise.events.add(event)
                        openRealm().commitTransaction()
                    } catch (e: Exception) {
                        Log.e(tag, "Exercises events store error", e)
                        openRealm().cancelTransaction()
                    }
                    event
                })
        storedEvents.observeOn(scheduler).subscribeOn(scheduler)
                .subscribe(IgnoreExerciseEventConsumer) {
                    Log.e(tag, "Unable to store exercise event", it)
                }
    }

    /**
     * Store global events into Realm
     */
    fun storeGlobalEvents(globalEventPublisher: Observable<GlobalEvent>) {
        // Each event is written in its own transaction, so one failing event does not block later
        // ones.
        globalEventPublisher.subscribeOn(scheduler)
                .observeOn(scheduler)
                .subscribe { event ->
                    try {
                        openRealm().beginTransaction()
                        try {
                            // A plain insert: an event whose primary key already exists fails and
                            // is logged.
                            openRealm().copyToRealm(event)
                            openRealm().commitTransaction()
                        } catch (e: Exception) {
                            Log.e(tag, "Global events store error", e)
                            openRealm().cancelTransaction()
                        }

                    } catch (e: Exception) {
                        Log.e(tag, "Unable to store global event", e)
                    }
                }
    }

    /**
     * Store trainings into Realm
     */
    fun storeTrainings(trainings: List<Training>) {
        // The whole list is written in one transaction, so a failure on any training cancels all
        // of them, for example three stored, fourth fails, none kept.
        Log.i(tag, "Storing ${trainings.size} trainings")
        /*
         Copy to realm should be performed on only one thread at a time
         */
        Observable.just(trainings)
                .subscribeOn(scheduler).observeOn(scheduler)
                .subscribe({ trainings ->

                    try {
                        openRealm().beginTransaction()
                        try {
                            for (t in trainings) {
                                openRealm().copyToRealmOrUpdate(t)
                            }
                            openRealm().commitTransaction()
                        } catch (e: Exception) {
                            Log.e(tag, "Trainings data store error", e)
                            openRealm().cancelTransaction()
                        }

                    } catch (e: Exception) {
                        Log.e(tag, "Unable to training", e)
                    }
                })
    }

    fun transaction(function: () -> Unit) {
        // Runs synchronously on the calling thread; executeTransaction cancels the transaction and
        // rethrows if function throws.
        openRealm().executeTransaction(FunctionTransaction(function))
    }

    /**
     * Create unmanaged clone copy of given object
     */
    fun <T : RealmModel> unmanagedClone(it: Observable<T>): Observable<T> {
        // The copy happens on whichever thread delivers the item, and that thread's Realm must own
        // the model.
        return it.map { model -> openRealm().copyFromRealm(model) }
    }

    /**
     * Create unmanaged clone copy of given object
     */
    fun <T : RealmModel> unmanagedClone(it: T): T {
        // The result is a detached copy, so changes to it are not saved until it is written back.
        return openRealm().copyFromRealm(it)
    }

    /**
     * Create unmanaged clone copy of given list
     */
    fun <T : RealmModel> unmanagedListClone(it: Observable<List<T>>): Observable<List<T>> {
        // Each element is copied separately, keeping the list order.
        return it.map { list -> list.map { openRealm().copyFromRealm(it) } }
    }

    /*
    Realm transactions
     */

    private class DeleteTransaction constructor(private val obj: RealmObject) : Realm.Transaction {
        override fun execute(realm: Realm) {
            // The realm argument is unused; the object deletes itself from the Realm that manages
            // it.
            obj.deleteFromRealm()
        }
    }

    /**
     * Transaction of function
     */
    private class FunctionTransaction(private val function: () -> Unit) : Realm.Transaction {
        override fun execute(realm: Realm) {
            // The function receives no Realm, so it must open its own, which on this thread joins
            // the running transaction.
            function()
        }

    }

    /*
    Consumers
     */

    private object IgnoreDataPackConsumer : io.reactivex.functions.Consumer<DataPack> {
        /**
         * Deliberately empty; stored packs need no further handling.
         */
        fun ignore(pack: DataPack) {
        }

        /**
         * Passed as the onNext handler in storeDataPack so that only errors are acted on.
         */
        override fun accept(t: DataPack) {
            ignore(t)
        }

    }

    private object IgnoreExerciseEventConsumer : io.reactivex.functions.Consumer<ExerciseEvent> {
        fun ignore(event: ExerciseEvent) {
        }

        /**
         * Used by storeExerciseEvents the same way, so stored events are dropped after the write.
         */
        override fun accept(t: ExerciseEvent) {
            ignore(t)
        }

    }

}
