/*
 * Keeps the application and the foreground activity, updated by lifecycle callbacks. init must run
 * first: getApplication reads a lateinit field and throws before it is set, and init also
 * registers the callbacks that track the resumed activity.
 */
package com.yy.mobile.util.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle

object YYActivityManager : Application.ActivityLifecycleCallbacks {
    private lateinit var application: Application
    private var currentActivity: Activity? = null

    /** The app's start calls it once. */
    fun init(application: Application) {
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
    }

    fun getApplication(): Application = application

    /** The resumed activity, or null. */
    fun getCurrentActivity(): Activity? = currentActivity

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // Clears only for the tracked activity, so a pause of some other activity leaves the
        // tracked one in place.
        if (currentActivity === activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
