/*
 * Opens a URL in a Custom Tab from a browser that offers the Custom Tabs service and reports the
 * outcome to a CustomTabsCallback. A session state kept in the companion object becomes STARTED on
 * launch and ACTIVE when the host activity pauses. If the host resumes while still ACTIVE, a
 * cancel is reported. A VIEW intent delivered to the host marks the session REDIRECTED and passes
 * its URL on, so the later resume reports nothing.
 */
package com.zalsabex.sdk.helper

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import com.zalsabex.sdk.SdkFacade
import com.ixtefen.pay.android.ErrorCode2

/**
 * Opens URLs in a Custom Tab. Cancel and redirect reports need the activity to be a ComponentActivity.
 */
internal class CustomTabsLauncher(private val activity: Activity) {

    /**
     * Receives every report. While it is null, all reports are dropped.
     */
    private var listener: CustomTabsCallback? = null

    interface CustomTabsCallback {
        fun onStarted() {
        }

        fun onCanceled() {
        }

        fun onError(error: ErrorCode2)

        fun onUrlChanged(url: String)
    }

    fun launchUrl(url: String) {
        launchUrlWith(url)
    }

    /**
     * A null builder falls back to a plain CustomTabsIntent.Builder with default settings.
     */
    fun launchUrlWith(
        url: String, builder: CustomTabsIntent.Builder? = createTabsBuilder()
    ) {
        val packageName = getCustomTabsPackage(activity)
        // No browser offers Custom Tabs, so this reports UNSUPPORTED_API and resets the shared
        // state without launching.
        if (packageName == null) {
            listener?.onError(ErrorCode2.UNSUPPORTED_API)
            sessionState = SESSION_STATE_UNKNOWN
            return
        }
        try {
            val customTabs = (builder ?: CustomTabsIntent.Builder()).build()
            // Pins the intent to the package found above, so it resolves only within that browser.
            customTabs.intent.setPackage(packageName)
            customTabs.launchUrl(activity, Uri.parse(url))
            sessionState = SESSION_STATE_STARTED
        } catch (e: ActivityNotFoundException) {
            listener?.onError(ErrorCode2.CANNOT_START_ACTIVITY)
            sessionState = SESSION_STATE_UNKNOWN
        }
        // onStarted fires only after a launch that did not throw.
        if (sessionState == SESSION_STATE_STARTED) {
            listener?.onStarted()
        }
    }

    fun setListener(listener: CustomTabsCallback) {
        this.listener = listener
        // Without a ComponentActivity, no new-intent or lifecycle hooks are attached, so
        // onCanceled and onUrlChanged never fire.
        if (activity is androidx.activity.ComponentActivity) {
            attachCallbacks(activity)
        }
    }

    /**
     * The default tab builder hides the bookmark and download buttons and turns background
     * interaction off.
     */
    private fun createTabsBuilder(): CustomTabsIntent.Builder {
        return CustomTabsIntent.Builder().setShareState(2).setBookmarksButtonEnabled(false).setDownloadButtonEnabled(false).setBackgroundInteractionEnabled(false)
    }

    private fun createResultListener(): androidx.core.util.Consumer<Intent> {
        return androidx.core.util.Consumer { intent -> handleResult(this@CustomTabsLauncher, intent) }
    }

    private fun attachCallbacks(launcher: androidx.activity.ComponentActivity) {
        val resultListener = createResultListener()
        launcher.addOnNewIntentListener(resultListener)
        registerLifecycle(launcher, resultListener)
    }

    private fun registerLifecycle(launcher: androidx.activity.ComponentActivity, resultListener: androidx.core.util.Consumer<Intent>) {
        val context = SdkFacade.getAppContext()
        // Lifecycle callbacks need an Application. Without one, none are registered and
        // cancellation is never detected.
        val application = context as? Application ?: return
        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
            // The tab covering the host pauses it, which turns a fresh launch into an active
            // session.
            override fun onActivityPaused(activity: Activity) {
                if (activity == launcher && sessionState == SESSION_STATE_STARTED) {
                    sessionState = SESSION_STATE_ACTIVE
                }
            }

            // Resuming while still ACTIVE means no redirect intent arrived, so a cancel is
            // reported once and the state is reset.
            override fun onActivityResumed(activity: Activity) {
                if (activity == launcher && sessionState == SESSION_STATE_ACTIVE) {
                    listener?.onCanceled()
                    sessionState = SESSION_STATE_UNKNOWN
                }
            }

            // Callbacks for other activities are ignored. The host's own destruction removes both
            // hooks.
            override fun onActivityDestroyed(activity: Activity) {
                if (activity != launcher) {
                    return
                }
                application.unregisterActivityLifecycleCallbacks(this)
                launcher.removeOnNewIntentListener(resultListener)
            }
        })
    }

    companion object {
        // Session states, shared by all launchers
        private const val SESSION_STATE_STARTED = 0
        private const val SESSION_STATE_ACTIVE = 1
        private const val SESSION_STATE_UNKNOWN = 2
        private const val SESSION_STATE_REDIRECTED = 3

        /**
         * Shared by all launcher instances, so one launch affects another's transitions.
         */
        private var sessionState = SESSION_STATE_UNKNOWN

        private fun handleResult(launcher: CustomTabsLauncher, intent: Intent) {
            val action = intent.action
            val data = intent.data
            // Only a VIEW intent carrying a URI counts as a redirect. Other intents leave the
            // state unchanged.
            if (Intent.ACTION_VIEW == action && data != null) {
                sessionState = SESSION_STATE_REDIRECTED
                launcher.listener?.onUrlChanged(data.toString())
            }
        }

        fun isCustomTabsSupported(context: Context): Boolean {
            return getCustomTabsPackage(context) != null
        }

        private fun getCustomTabsPackage(context: Context): String? {
            // Tries the default Custom Tabs provider first. A null result means none was found, so
            // the code falls back to scanning browsers.
            var packageName = CustomTabsClient.getPackageName(context, null)
            if (packageName == null) {
                packageName = queryBrowserPackage(context)
            }
            return packageName
        }

        private fun queryBrowserPackage(context: Context): String? {
            try {
                val packageManager = context.packageManager
                val intent = Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.fromParts("http", "", null))
                // Lists the activities that can open a generic http link, then returns the first
                // whose package also exposes the Custom Tabs service.
                val handlers = packageManager.queryIntentActivities(intent, 0)
                val buildIntent = Intent()
                buildIntent.action = "android.support.customtabs.action.CustomTabsService"
                for (handler in handlers) {
                    // Check if the package supports the Custom Tabs Service
                    buildIntent.setPackage(handler.activityInfo.packageName)
                    if (packageManager.resolveService(buildIntent, 0) != null) {
                        return handler.activityInfo?.packageName
                    }
                }
            } catch (ex: Exception) {
                return null
            }
            return null
        }
    }

    /**
     * This marker is kept only in source and is unavailable at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE)
    private annotation class SourceOnlyMarker
}
