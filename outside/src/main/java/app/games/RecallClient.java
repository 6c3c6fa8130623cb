/*
 * GoogleApi for the recall API. fetchKey first runs signOut on the AuthClient and, only once that
 * succeeds, submits a TaskApiCall that asks the recall service for an AccountKey. The static key,
 * builder and API objects tie this client to RecallServiceClient instances made by
 * RecallClientBuilder.
 */
package app.games;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

import calls.TaskApiCall;
import gms.signin.AccountKey;
import gamesapi.GamesFeatures;
import gms.signin.KeyClient;

public final class RecallClient extends GoogleApi implements KeyClient {

    private static final com.google.android.gms.common.api.a_2.g_2 CLIENT_KEY =
            new com.google.android.gms.common.api.a_2.g_2<>();

    private static final com.google.android.gms.common.api.a_2.a_3 CLIENT_BUILDER = new RecallClientBuilder();

    private static final com.google.android.gms.common.api.a_2 API =
            new com.google.android.gms.common.api.a_2<>("Recall.API", CLIENT_BUILDER, CLIENT_KEY);

    private final AuthClient authClient;

    public RecallClient(Context context, AuthClient authClient) {
        super(context, API, com.google.android.gms.common.api.a_2.d_2.A, GoogleApi.a_2.c);
        this.authClient = authClient;
    }

    @Override
    public final Task<AccountKey> fetchKey() {
        // The call is tagged with method key 6742 and the RECALL feature, with auto-resolve off.
        // RecallCallback performs the remote request.
        TaskApiCall request = TaskApiCall.builder().setMethodKey(6742).setAutoResolve(false)
                .setFeatures(GamesFeatures.RECALL)
                .setCall(new RecallCallback(this))
                .build();

        // If signOut fails, the returned task fails too and the recall call is never sent.
        return authClient.signOut().onSuccessTask(new RecallContinuation(this, request));
    }
}
