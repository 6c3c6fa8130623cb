/*
 * Routes incoming share-result intents to an image or a text dispatcher, based on the params type
 * in the extras, and starts outgoing shares through the ShareLauncher. Two fixed arrays of c_2
 * checkers are each built from MusicallyConfig and TrillConfig in that order. findChecker scans
 * one of them and returns the first that passes, so the MusicallyConfig entry wins when both pass.
 * share and isShareAvailable both use group 1, which tests each checker with a(). Group 0 tests
 * with c() and is not used by the methods here.
 */
package vodka.share;

import app.intent.IntentCallback;
import app.intent.IntentDispatcher;
import app.tiktok.MusicallyConfig;
import app.tiktok.TrillConfig;

import app.api.IntentHandler;

import app.callback.ShareCallback;

import app.image.ImageShareHandler;

import app.share.ShareLauncher;
import app.share.ShareRequest;
import app.share.TextShareHandler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.tiktok.base.c_2;

import java.util.HashMap;
import java.util.Map;

public class TikTokShareHandler implements IntentHandler {

    private ShareCallback callback;
    private ShareLauncher launcher;
    private Context context;
    /**
     * Raw map keyed by Integer: 1 holds the ImageShareHandler and 2 the TextShareHandler, and both
     * are cast to IntentDispatcher when used.
     */
    private Map handlers;

    /**
     * Group 0 of findChecker, scanned with c().
     */
    private final c_2[] tiktokCheckers;
    /**
     * Group 1 of findChecker, scanned with a(); share depends on this group.
     */
    private final c_2[] webCheckers;

    public TikTokShareHandler(Context c, ShareCallback callback, ShareLauncher launcher) {
        this.handlers = new HashMap(2);
        this.context = c;
        this.launcher = launcher;
        this.callback = callback;
        this.handlers.put(1, new ImageShareHandler());
        this.handlers.put(2, new TextShareHandler());
        this.tiktokCheckers = new c_2[2];
        this.webCheckers = new c_2[2];
        this.tiktokCheckers[0] = new MusicallyConfig(c);
        this.tiktokCheckers[1] = new TrillConfig(c);
        this.webCheckers[0] = new MusicallyConfig(c);
        this.webCheckers[1] = new TrillConfig(c);
    }

    // Returns the first checker of the requested group that passes its check, or null.
    private c_2 findChecker(int shareType) {
        c_2[] array;
        int length;
        int index;
        c_2 checker;
        c_2[] checkers = null;
        // Any type other than 0 or 1 yields null without scanning; within a group, index 0 is
        // always tried first.
        switch(shareType) {
            case 0:
                checkers = this.tiktokCheckers;
                array = checkers;
                length = array.length;

                for(index = 0; index < length; ++index) {
                    checker = array[index];
                    if(checker.c()) {
                        return checker;
                    }
                }

                return null;
            case 1:
                checkers = this.webCheckers;
                array = checkers;
                length = array.length;

                for(index = 0; index < length; ++index) {
                    checker = array[index];
                    if(checker.a()) {
                        return checker;
                    }
                }

                return null;
            default:
                return null;
        }
    }

    @Override
    public boolean handleIntent(Intent intent, IntentCallback intentCallback) {
        // A null callback makes the method return false with no error report, since there is
        // nobody to notify.
        if(intentCallback == null) {
            return false;
        } else if(intent == null) {
            // The error callback receives the null intent itself.
            intentCallback.onErrorIntent(intent);
            return false;
        } else {
            Bundle extras = intent.getExtras();
            if(extras == null) {
                intentCallback.onErrorIntent(intent);
                return false;
            } else {
                // getInt returns 0 when the key is missing, which is what triggers the fallback
                // below.
                int type = extras.getInt("_bytedance_params_type");
                // Fall back to the legacy key when the primary one is absent
                if(type == 0) {
                    type = extras.getInt("_aweme_open_sdk_params_type");
                }
                // Example: type 2 goes to the entry under key 1, while types 3 and 4, 0 (both keys
                // absent) and any unknown value all go to the entry under key 2.
                switch(type) {
                    case 1:
                    case 2:
                        return ((IntentDispatcher)this.handlers.get(1)).handle(type, extras, intentCallback);
                    case 3:
                    case 4:
                    default:
                        return ((IntentDispatcher)this.handlers.get(2)).handle(type, extras, intentCallback);
                }
            }
        }
    }

    @Override
    public boolean share(ShareRequest request) {
        if(request == null) {
            return false;
        } else if(this.isShareAvailable()) {
            // The package name comes from d() of the first group-1 checker that passes;
            // isShareAvailable has just confirmed that one exists.
            String packageName = this.findChecker(1).d();
            // The literals and b() of the same checker are passed to the launcher unchanged, and
            // its result becomes the share result.
            return this.launcher.launch("tiktokapi.TikTokEntryActivity", packageName, "share.SystemShareActivity", request, this.findChecker(1).b(), "opensdk-oversea-external", "0.2.1.0");
        }
        return false;
    }

    public boolean isShareAvailable() {
        // True when at least one group-1 checker passes a().
        return this.findChecker(1) != null;
    }
}
