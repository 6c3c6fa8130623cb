// Stand-in for Google Play's Age Signals API: the library's fake manager for tests, which answers the result it was
// given (none until one is set).
package com.google.android.play.agesignals.testing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

public class FakeAgeSignalsManager implements AgeSignalsManager {
    private AgeSignalsResult next = AgeSignalsResult.builder().build();

    public void setNextAgeSignalsResult(AgeSignalsResult result) {
        next = result;
    }

    @Override
    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        return Tasks.forResult(next);
    }
}
