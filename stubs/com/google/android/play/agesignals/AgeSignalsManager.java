// Stand-in for Google Play's Age Signals API (com.google.android.play:age-signals), which no registry serves:
// the manager that answers a check with the user's age signal.
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;

public interface AgeSignalsManager {
    Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request);
}
