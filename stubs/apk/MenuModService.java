// Stand-in for apk.MenuModService, the overlay menu service that com/dalnera/work/MainActivity (a loader for a game
// cheat) starts. Inert: it does nothing, is not declared in the manifest and is never run.
package apk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MenuModService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
