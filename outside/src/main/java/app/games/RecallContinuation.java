/*
 * Success continuation for the signOut task in RecallClient. Once that task succeeds, it passes
 * the stored TaskApiCall to the client's h and returns the resulting task, so the recall request
 * always follows sign-out.
 */
package app.games;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import calls.TaskApiCall;
import gms.signin.BoolValue;

public final class RecallContinuation implements SuccessContinuation {
    public final RecallClient client;
    public final TaskApiCall request;

    public RecallContinuation(RecallClient recallClient, TaskApiCall apiCall) {
        this.client = recallClient;
        this.request = apiCall;
    }

    @Override
    public final Task a(Object obj) {
        GoogleApi googleApi = this.client;
        TaskApiCall apiCall = this.request;
        BoolValue value = (BoolValue) obj;
        return googleApi.h(apiCall);
    }
}
