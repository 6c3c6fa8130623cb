/*
 * Drains the activity starts that Robolectric recorded on the application and turns them into
 * running activities. Each intent's target is its explicit component or the activity the package
 * manager resolves; a target already running and not finishing gets the intent through
 * onNewIntent, and any other target in the build gets a new activity. Intents with no target, or
 * with a target class missing from the build, are printed and dropped.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part that Robolectric leaves to the test: starts each activity the app asked for
 * since the last call, or hands the intent to the one already running. A runner script calls
 * startActivities after a call that starts one.
 */
public final class Launcher {
    /**
     * Activity controllers keyed by class name, one per class; a finishing entry is replaced when
     * the same class is started again.
     */
    static final Map<String, ActivityController<? extends Activity>> running = new HashMap<>();

    public static void startActivities() throws ClassNotFoundException {
        Intent intent;
        // Repeats until the recorded queue is empty, so starts made while one activity is set up
        // are handled in the same call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An implicit intent is resolved against the packages the package manager knows, such
            // as the picker that DocumentTree registers.
            ComponentName component = intent.getComponent() != null ? intent.getComponent()
                    : intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
            if (component == null) { // no activity on the device answers it
                System.out.println("Started " + intent);
                continue;
            }
            String name = component.getClassName();
            ActivityController<? extends Activity> controller = running.get(name);
            // A finishing activity is not reused, so a later start of the same class creates a new
            // one.
            if (controller != null && !controller.get().isFinishing()) {
                // Gives the intent to the running instance, as a single-top activity receives a
                // repeat launch.
                controller.newIntent(intent);
            } else {
                Class<?> type;
                try {
                    // The class may belong to an activity that the package manager resolves but
                    // the build does not contain.
                    type = Class.forName(name);
                } catch (ClassNotFoundException e) {
                    System.out.println("Started " + intent);
                    continue; // another app's, as the system's dialogs: a host class plays its answer
                }
                // setup() takes the new activity through create, start and resume before the next
                // intent is handled.
                running.put(name, Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup());
            }
        }
    }
}
