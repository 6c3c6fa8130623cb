/*
 * Sets up and plays the other apps the game talks to, through Robolectric's package manager and
 * the application's queue of started activities. install and installBrowser register packages with
 * intent filters, so the app's lookups find a share target or a Custom Tabs browser. link replays
 * the web sign-in: it runs the auth activity, fetches the page its tab opens and sends the page's
 * first link back to that activity. answer and tiktokAnswers deliver replies. link reads the
 * started intents in order, so nothing else may start an activity between profile.link and its
 * lookups.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.ixtefen.sdkunity.SocialMediaProfile;
import com.zalsabex.sdk.plugin.impl.tiktok.TiktokShareResponseActivity;
import com.zalsabex.sdk.sns.SocialMediaProfileAuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the other apps on the phone: installs them, a browser that follows the web sign-in back to the
 * app's redirect, and the answers the apps send back to the app's share.
 */
public final class Apps {
    /** A browser that serves Custom Tabs. */
    public static void installBrowser() {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        pm.addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        // Browsable and default categories with the http and https schemes are what a VIEW intent
        // for a web page resolves against.
        pm.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        pm.addServiceIfNotPresent(tabs);
        // The service answers the Custom Tabs action, which is how a browser that supports tabs is
        // found.
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    /** An app installed under this package, whose share activity takes text and pictures. */
    public static void install(String packageName) throws IntentFilter.MalformedMimeTypeException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        // The PackageInfo carries only the package name; its version fields stay at their
        // defaults.
        pm.installPackage(info);
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        pm.addActivityIfNotPresent(share);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType throws MalformedMimeTypeException on a bad type, hence the throws clause;
        // the two types let the share take pictures or plain text.
        send.addDataType("image/*");
        send.addDataType("text/plain");
        pm.addIntentFilterForActivity(share, send);
    }

    /**
     * SocialMediaProfile.link as the player does it: the app opens the sign-in page in the browser's tab, the
     * browser follows it to the redirect and hands that to the app. Returns the redirect.
     */
    public static String link(SocialMediaProfile profile, int platform) throws Exception {
        return link(profile, platform, null);
    }

    /** The same, with the browser handing the app this redirect (e.g. an earlier one, replayed) instead of the page's. */
    public static String link(SocialMediaProfile profile, int platform, String replayed) throws Exception {
        profile.link(platform);
        // profile.link started the auth activity through the application; that intent is popped
        // first, and the activity is built from it.
        ActivityController<SocialMediaProfileAuthActivity> auth =
                Robolectric.buildActivity(SocialMediaProfileAuthActivity.class, nextStarted()).setup();
        // The auth activity's start of the browser tab is the next intent in the queue.
        Intent tab = nextStarted();
        if (tab == null || tab.getData() == null) return null; // no browser: the app has answered already
        String page;
        try (InputStream in = new URL(tab.getData().toString()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first href in the page is taken as the redirect, up to its closing quote.
        Matcher redirect = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        if (!redirect.find()) return null;
        // A replayed redirect wins even when the page has its own, so a test can send an earlier
        // redirect again.
        String to = replayed != null ? replayed : redirect.group(1);
        // Delivered as a new intent to the running auth activity, as a browser returning to the
        // app would do; the looper then runs what the activity posted.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(to)));
        shadowOf(Looper.getMainLooper()).idle();
        return to;
    }

    /** The app that the caller started for a result answers with resultCode; returns what it was sent. */
    public static Intent answer(Activity caller, int resultCode) {
        // The caller must have started an activity for result, or sent is null and this throws;
        // the reply carries no data Intent.
        ShadowActivity.IntentForResult sent = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(sent.intent, resultCode, null);
        return sent.intent;
    }

    /** The same for the running activity of this class, as the runner started it. */
    public static Intent answer(String activity, int resultCode) {
        // Looks up the entry Launcher.running keeps under the given name and calls get on it to
        // reach the activity.
        return answer(Launcher.running.get(activity).get(), resultCode);
    }

    /** TikTok sends the share's result back to the app's response activity. */
    public static void tiktokAnswers(int errorCode, String message) {
        // Starting from the application rather than from an activity needs FLAG_ACTIVITY_NEW_TASK;
        // the code and message travel as the response activity's error extras.
        app().startActivity(new Intent().setClass(app(), TiktokShareResponseActivity.class)
                .putExtra(TikTokOpenApi.EXTRA_ERROR_CODE, errorCode).putExtra(TikTokOpenApi.EXTRA_ERROR_MSG, message)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static Intent nextStarted() {
        // Each call pops the oldest intent the application started, or gives null when none is
        // left.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
