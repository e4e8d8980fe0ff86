/*
 * Sets up crash reporting, Realm and the scheduled data upload when the process starts, then
 * tracks which activities are currently started. An activity is added on start and removed on
 * stop. isAnyOtherActivityActive is therefore true while any activity is between onStart and
 * onStop.
 */
package com.galdazo.stella.bio

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.crashlytics.android.Crashlytics
import com.galdazo.stella.bio.cloud.scheduleDataUpload

import io.fabric.sdk.android.Fabric
import io.realm.Realm

import java.util.HashSet

class StellaBioApp : Application() {

	private var activities = HashSet<Activity>()

	fun isAnyOtherActivityActive(): Boolean {
		return !activities.isEmpty()
	}

	override fun onCreate() {
		super.onCreate()
		// Skips setup when crash reporting has already been initialized.
		if (!Fabric.isInitialized()) {
			Fabric.with(this, Crashlytics())
		}
		Realm.init(this)
		scheduleDataUpload(this)
		registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
				override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {

				}

				override fun onActivityDestroyed(activity: Activity?) {

				}

				override fun onActivityPaused(activity: Activity?) {

				}

				override fun onActivityResumed(activity: Activity?) {

				}

				override fun onActivityStarted(activity: Activity) {
					activities.add(activity)
				}

				override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {

				}

				override fun onActivityStopped(activity: Activity) {
					activities.remove(activity)
				}
			})
	}
}
