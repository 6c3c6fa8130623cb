// Stand-in for Google Play's Age Signals API: the factory of the device's manager. Here no Play Store holds an age
// signal for the user, so each check answers a result with no status and no age range.
package com.google.android.play.agesignals;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;

public final class AgeSignalsManagerFactory {
    private AgeSignalsManagerFactory() {
    }

    public static AgeSignalsManager create(Context context) {
        return request -> Tasks.forResult(AgeSignalsResult.builder().build());
    }
}
