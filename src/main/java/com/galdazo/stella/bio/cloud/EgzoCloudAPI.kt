/*
 * Wraps the vendor cloud's HTTP endpoints for login, fetching trainings and version info, creating
 * exercises, uploading samples and posting events. Every call shares one OkHttp client and one
 * Gson setup. Request bodies are JSON wrapped under a "data" key by wrapData, except sample
 * uploads, which are multipart. Account and exercise requests start from newRequest and pass
 * through TokenManager.process both before sending and after the reply. Login, trainings and
 * version calls return deferred Rx sources that only run when subscribed, while the exercise and
 * event calls block the calling thread and report failure by throwing CloudException.
 */
package com.galdazo.stella.bio.cloud

import android.os.Build
import android.util.Log

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.RealmList

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object EgzoCloudAPI {
    /**
     * A getter rather than a stored value, so the host override is read again on every request.
     */
    private val BASE_URL get() = host("https://cloud.vendor.example")

    /**
     * The system property stella.cloud.url, when set, replaces every given host, so that the app
     * talks to a server of the developer's choosing.
     */
    private fun host(given: String) = System.getProperty("stella.cloud.url") ?: given
    private val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .build()
    private val TAG = javaClass.simpleName

    private val accountPath = "/dev/user/account"
    private val exercisePushPath = "/v4/exercise/push"
    private val addExercisePath = "/v4/exercise/add"
    private val exerciseEventPath = "/v4/exercise/event"
    private val applianceEventPath = "/v4/appliance/event"

    private val jsonType = MediaType.parse("application/json; charset=utf-8")
    private val octetType = MediaType.parse("application/octetstream")

    /**
     * Field names map to snake case, so a field named dueTime reads and writes the key due_time,
     * and fields are filtered through GsonExclusionStrategy.
     */
    private val GSON = GsonBuilder()
            .setExclusionStrategies(GsonExclusionStrategy())
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeHierarchyAdapter(RealmList::class.java, object : JsonDeserializer<RealmList<*>> {
                // Deserializes each array element as the list's first type argument. A null
                // element gives an empty list. When the target type has no type argument, every
                // element is skipped and the list also stays empty.
                override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext): RealmList<*> {
                    val list = RealmList<Any?>()
                    json?.asJsonArray?.forEach {
                        if (typeOfT is ParameterizedType) {
                            list.add(context.deserialize(it, typeOfT.actualTypeArguments[0]))
                        }
                    }
                    return list
                }
            })
            .create()

    private val parser = JsonParser()

    /**
     * With a tag the value nests one level deeper: wrapData(login, "user") gives
     * {"data":{"user":{...}}}, while without a tag it gives {"data":{...}}.
     */
    private fun wrapData(obj: Any?, tag: String? = null): JsonObject {
        val json = JsonObject()
        tag?.let {
            val inner = JsonObject()
            inner.add(tag, GSON.toJsonTree(obj))
            json.add("data", inner)
        } ?: run {
            json.add("data", GSON.toJsonTree(obj))
        }
        return json
    }

    /**
     * Reads only the top-level "data" member of the reply and ignores the rest of the envelope.
     */
    private fun <T> parseResponse(data: String, cl: Class<T>): T {
        val json = parser.parse(data)
        val dataJson = json.asJsonObject["data"]
        return GSON.fromJson(dataJson, cl)
    }

    /**
     * Prefixes the path with the current base URL and adds a User-Agent naming the app and the
     * device's Android release, maker and model.
     */
    private fun newRequest(path: String): Request.Builder {
        return Request.Builder()
                .url(BASE_URL + path)
                .addHeader("User-Agent", "StellaBio/0.14.2 (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})")
    }

    /**
     * Unlike parseResponse, this maps the whole body onto CloudError, not just its data member.
     */
    internal fun parseError(data: String): CloudError {
        val json = parser.parse(data)
        return GSON.fromJson(json, CloudError::class.java)
    }

    /**
     * Runs the login POST when Observable.defer subscribes to it, so the request goes out once per
     * subscription rather than when login() is called.
     */
    private class LoginCallable(private val builder: Request.Builder, private val body: RequestBody, private val manager: TokenManager) : Callable<ObservableSource<Pair<String, UserData>>> {
        fun postLogin(): Observable<Pair<String, UserData>> {
            return try {
                val response = client.newCall(builder
                        .post(body)
                        .build()).execute()
                // The token manager sees the response before its status is checked, so it also
                // sees failed replies.
                manager.process(response)
                if (response.isSuccessful) {
                    // A successful reply still counts as a failed login when the Token header is
                    // absent. In that case the body is read as a CloudError, and its code and
                    // message go into a LoginException.
                    val token = response.header("Token")
                    if (token != null) {
                        Observable.just(Pair(token,
                                parseResponse(response.body().string(), UserData::class.java)))
                    } else {
                        val errData = parseError(response.body().string())
                        Observable.error(LoginException(errData.errorcode, errData.error))
                    }
                } else {
                    Observable.error(ServerException(response.code(), response.message()))
                }
            } catch (e: Exception) {
                // Network and parsing failures are delivered in the stream as a CloudException
                // instead of being thrown to the subscriber.
                Observable.error(CloudException(e))
            }

        }

        override fun call(): Observable<Pair<String, UserData>> {
            return postLogin()
        }
    }

    /**
     * Emits the session token paired with the user data. The request runs on the IO scheduler and
     * results arrive on the Android main thread.
     */
    fun login(tm: TokenManager,  user: String, password: String): Observable<Pair<String, UserData>> {
        val builder = tm.process(newRequest(accountPath))
        val body = RequestBody.create(jsonType, wrapData(UserLogin(user, password), "user").toString())
        return Observable.defer(LoginCallable(builder, body, tm))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    private class TrainingsCallable(private val token: TokenManager) : Callable<Single<List<Training>>> {
        fun fetchTrainings(): Single<List<Training>> {
            try {
                Log.i(TAG, "Downloading trainings")
                // Uses processNapi on a plain builder, so this request carries neither the base
                // URL nor the User-Agent that newRequest sets.
                val request = token.processNapi(Request.Builder().url(host("https://data.vendor.example") + "/trainings/user"))
                val response = client.newCall(request.get().build()).execute()
                return if (response.isSuccessful) {
                    val json = parser.parse(response.body().string())
                    val trainings = GSON.fromJson(json.asJsonObject["data"], Array<Training>::class.java).asList()
                    trainings.forEach {
                        // Millisecond timestamps are converted to seconds
                        it.dueTime = it.dueTime?.let {
                            // A value is divided by 1000 when a hundred times it exceeds the
                            // current time in milliseconds. With a clock of 1,000,000, a dueTime
                            // of 20,000 gives 2,000,000 and becomes 20, while 5,000 gives 500,000
                            // and stays unchanged. A null dueTime stays null.
                            if (it * 100 > System.currentTimeMillis()) it / 1000 else it
                        }
                    }
                    Single.just(trainings)
                } else {
                    Single.error(CloudException("Error ${response.code()}: ${response.message()}"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure, including a data member that is not an array, reaches the
                // subscriber through Single.error after its stack trace is printed.
                return Single.error(e)
            }
        }

        override fun call(): Single<List<Training>> {
            return fetchTrainings()
        }
    }

    /**
     * Only subscribeOn is set, so the list arrives on an IO thread rather than the main thread.
     */
    fun getTrainings(token: TokenManager): Single<List<Training>> {
        return Single.defer(TrainingsCallable(token))
                .subscribeOn(Schedulers.io())
    }

    private object VersionCallable : Callable<Single<VersionInfo>> {
        fun fetchVersion(): Single<VersionInfo> {
            try {
                val response = client.newCall(Request.Builder()
                        .url(host("https://updates.vendor.example") + "/version.json")
                        .get()
                        .build()).execute()
                return if (response.isSuccessful) {
                    val info = GSON.fromJson(parser.parse(response.body().string()), VersionInfo::class.java)
                    // Stamps the moment of the fetch, in milliseconds since the epoch, onto the
                    // result.
                    info.lastChecked = System.currentTimeMillis()
                    Single.just(info)
                } else {
                    Single.error(CloudException("Error ${response.code()}: ${response.message()}"))
                }
            } catch (e: Exception) {
                return Single.error(e)
            }
        }

        override fun call(): Single<VersionInfo> {
            return fetchVersion()
        }
    }

    fun getVersion(): Single<VersionInfo> {
        // Because the source is deferred, retry(3) sends a fresh request on each of up to three
        // resubscriptions, four attempts in all, before the error reaches the subscriber.
        return Single.defer(VersionCallable)
                .subscribeOn(Schedulers.io())
                .retry(3)
    }

    /**
     * Blocks until the server answers, so it has to run off the Android main thread. It returns
     * the parsed reply or throws CloudException.
     */
    fun sendDataSync(token: TokenManager, data: DataPack): DataResponse {
        val builder = token.process(newRequest(exercisePushPath))
        // Sends the samples as a multipart form, with the metadata as text parts and the raw bytes
        // as a file part named data.dat.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("name", data.name)
                .addFormDataPart("channel", data.channel.toString())
                .addFormDataPart("format", data.format)
                .addFormDataPart("seq", data.seq.toString())
                .addFormDataPart("sps", data.samplingRate.toString())
                .addFormDataPart("exercise_id", data.exercise_id)
        body.addFormDataPart("data", "data.dat", RequestBody.create(octetType, data.data))
        // The timestamp part is added only when the pack has one.
        data.timestamp?.let {
            body.addFormDataPart("timestamp", it.toString())
        }
        try {
            val response = client.newCall(builder.post(body.build()).build()).execute()
            token.process(response)
            if (response.isSuccessful) {
                val result = GSON.fromJson(parser.parse(response.body().string()), DataResponse::class.java)
                // An ok reply with an empty data list counts as a failure, and so does any reply
                // with ok set to false.
                if (result.data.size == 0 && result.ok) {
                    throw CloudException("Empty data but ok")
                } else if (!result.ok) {
                    throw CloudException("Response ok=${result.ok}")
                }
                return result
            } else {
                throw CloudException("Error ${response.code()}: ${response.message()}")
            }
        } catch (e: CloudException) {
            // CloudExceptions raised above pass through unchanged, while any other failure is
            // wrapped in one.
            throw e
        } catch (e: Exception) {
            throw CloudException(e)
        }
    }
    /**
     * Posts the event as {"data": event} and returns nothing on success. A reply with no event
     * ids, an HTTP error or any other failure ends in a thrown CloudException.
     */
    fun sendExerciseEvent(token: TokenManager, exerciseEvent: ExerciseEvent) {
        try {
            val builder = token.process(newRequest(exerciseEventPath))
            val body = RequestBody.create(jsonType, wrapData(exerciseEvent).toString())
            val response = client.newCall(builder
                    .post(body)
                    .build()).execute()
            token.process(response)
            if (response.isSuccessful) {
                val json = GSON.fromJson(parser.parse(response.body().string()), ExerciseEventResponse::class.java)
                if (json.data.size == 0) {
                    throw CloudException("No exercise event ids ok=${json.ok}")
                } else {
                    Observable.just(response)
                }
            } else {
                throw CloudException("Error ${response.code()}: ${response.message()}")
            }
        } catch (e: Exception) {
            throw CloudException(e)
        }
    }
     /**
      * Follows the same flow as sendExerciseEvent, but against the appliance event path and
      * reading a GlobalEventResponse.
      */
     fun sendGlobalEvent(token: TokenManager, globalEvent: GlobalEvent) {
        try {
            val builder = token.process(newRequest(applianceEventPath))
            val body = RequestBody.create(jsonType, wrapData(globalEvent).toString())
            val response = client.newCall(builder
                    .post(body)
                    .build()).execute()
            token.process(response)
            if (response.isSuccessful) {
                val json = GSON.fromJson(parser.parse(response.body().string()), GlobalEventResponse::class.java)
                if (json.data.size == 0) {
                    throw CloudException("No global event ids ok=${json.ok}")
                } else {
                    Observable.just(response)
                }
            } else {
                throw CloudException("Error ${response.code()}: ${response.message()}")
            }
        } catch (e: Exception) {
            throw CloudException(e)
        }
    }

     /**
      * Creates the exercise on the server and returns the parsed reply. An empty id list throws,
      * but a reply whose data is null passes the check and is returned.
      */
     fun startExerciseSync(token: TokenManager, exerciseRequest: Exercise): ExerciseResponse {
        val builder = token.process(newRequest(addExercisePath))
        val body: RequestBody = RequestBody.create(jsonType, wrapData(exerciseRequest).toString())
        try {
            val request = builder
                    .post(body)
                    .build()
            val response = client.newCall(request).execute()
            // As in the other calls, TokenManager sees the reply before the status check.
            token.process(response)
            if (response.isSuccessful) {
                val data = GSON.fromJson(parser.parse(response.body().string()), ExerciseResponse::class.java)
                if (data.data?.size == 0) {
                    throw CloudException("No exercise ids ok=${data.ok}")
                }
                return data
            } else {
                throw CloudException("Error ${response.code()}: ${response.message()}")
            }
        } catch (e: Exception) {
            throw CloudException(e)
        }
    }

}
