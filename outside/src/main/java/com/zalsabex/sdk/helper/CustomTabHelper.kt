/*
 * Opens a URL in a Custom Tab and tells a listener whether the flow ended in a redirect back into
 * the activity, a cancel, or an error. attach stores the listener and, for a ComponentActivity,
 * hooks a new-intent listener plus app-wide lifecycle callbacks. launchUrl then binds to a Custom
 * Tabs browser service, and LaunchConnection opens the tab once connected. A flag in the companion
 * object, shared by every helper, is created at launch, set by a returning VIEW intent, and
 * checked on the next resume. attach must come first, or the listener is null and every result is
 * dropped.
 */
package com.zalsabex.sdk.helper

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.core.util.Consumer
import com.zalsabex.sdk.GameSdk
import com.ixtefen.pay.android.ErrorCode2
import java.util.concurrent.atomic.AtomicBoolean

class CustomTabHelper(private val activity: Activity) {

    interface UrlLaunchListener {
        fun onError(status: ErrorCode2)
        fun onRedirect(url: String)
        fun onCanceled()
    }

    private var listener: UrlLaunchListener? = null
    private var serviceConnection: CustomTabsServiceConnection? = null

    fun launch(url: String) {
        launchUrl(url)
    }

    fun launchUrl(
        url: String,
        builder: CustomTabsIntent.Builder? = createIntentBuilder(),
    ) {
        // Only a ComponentActivity can deliver the returning intent, so other activities fail at
        // once with UNSUPPORTED_API.
        if (activity !is androidx.activity.ComponentActivity) {
            listener?.onError(ErrorCode2.UNSUPPORTED_API)
            return
        }

        // With a null package list this returns null when no installed browser offers the Custom
        // Tabs service.
        val browserPackage = CustomTabsClient.getPackageName(activity, null)
        if (browserPackage == null) {
            listener?.onError(ErrorCode2.UNSUPPORTED_API)
            return
        }

        // Releases any earlier binding so that repeated launches hold at most one service
        // connection.
        unbindService()
        val connection = LaunchConnection(builder, this, url)
        val pending = CustomTabsClient.bindCustomTabsService(
            activity,
            browserPackage,
            connection
        )
        // A false result means binding could not start; the connection is then not stored, so
        // there is nothing to unbind later.
        if (!pending) {
            listener?.onError(ErrorCode2.UNSUPPORTED_API)
            return
        }
        serviceConnection = connection
    }

    private fun createIntentCallback(): Consumer<Intent> {
        return Consumer { intent ->
            val action = intent.action
            val data = intent.data
            // Only a VIEW intent with a data URI counts as a redirect; setting the flag keeps the
            // next resume from reporting a cancel.
            if (Intent.ACTION_VIEW == action && data != null) {
                cancelledFlag?.set(true)
                listener?.onRedirect(data.toString())
            }
        }
    }

    fun attach(listener: UrlLaunchListener) {
        this.listener = listener
        val componentActivity = activity as? androidx.activity.ComponentActivity
        if (componentActivity != null) {
            bindToActivity(componentActivity)
        }
    }

    private fun createIntentBuilder(): CustomTabsIntent.Builder {
        val builder = CustomTabsIntent.Builder()
        builder.setShareState(2)
        builder.setBookmarksButtonEnabled(false)
        builder.setDownloadButtonEnabled(false)
        builder.setBackgroundInteractionEnabled(false)
        return builder
    }

    private fun bindToActivity(activity: androidx.activity.ComponentActivity) {
        val callback = createIntentCallback()
        activity.addOnNewIntentListener(callback)
        registerLifecycleCallbacks(activity, callback)
    }

    private fun registerLifecycleCallbacks(componentActivity: androidx.activity.ComponentActivity,
                                           callback: Consumer<Intent>) {
        // If the app context is not an Application, the method returns without registering, so
        // cancel detection and the destroy-time cleanup do not run.
        val application = GameSdk.appContext as? Application ?: return
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            // This runs on the resume of any activity in the app; a null flag means no tab is
            // pending, and clearing the flag makes each launch report at most once.
            override fun onActivityResumed(activity: Activity) {
                val cancelled = cancelledFlag
                if (cancelled == null) return
                if (!cancelled.get()) {
                    listener?.onCanceled()
                }
                cancelledFlag = null
            }

            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) {
                // Only the helper's own activity triggers teardown of the callbacks, the intent
                // listener and the service binding.
                if (activity !== componentActivity) return
                application.unregisterActivityLifecycleCallbacks(this)
                componentActivity.removeOnNewIntentListener(callback)
                unbindService()
            }
        })
    }

    private fun unbindService() {
        val connection = serviceConnection ?: return
        activity.unbindService(connection)
        serviceConnection = null
    }

    internal class LaunchConnection(
        private val builder: CustomTabsIntent.Builder?,
        private val helper: CustomTabHelper,
        private val url: String,
    ) : CustomTabsServiceConnection() {
        override fun onServiceDisconnected(name: ComponentName) = Unit

        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            val session = client.newSession(null)
            // Without a session the tab is not opened, and the listener hears nothing.
            if (session == null) return
            // The caller's builder receives the session; if it was passed as null, a plain builder
            // is used instead.
            val intent = builder?.setSession(session)?.build()
                ?: CustomTabsIntent.Builder(session).build()
            // The flag is reset just before launching, so the next resume is judged against this
            // launch only.
            cancelledFlag = AtomicBoolean(false)
            try {
                intent.launchUrl(helper.activity, Uri.parse(url))
            } catch (ex: ActivityNotFoundException) {
                helper.listener?.onError(ErrorCode2.CANNOT_START_ACTIVITY)
            }
        }
    }

    companion object {
        // Set when a tab is launched; a redirect marks it, otherwise the next resume counts as a cancel.
        private var cancelledFlag: AtomicBoolean? = null
    }
}
