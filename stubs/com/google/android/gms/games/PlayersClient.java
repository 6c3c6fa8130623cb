// Stand-in for Play Games Services v2's PlayersClient (com.google.android.gms:play-services-games-v2), which no
// registry serves.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public interface PlayersClient {
    Task<String> getCurrentPlayerId();
}
