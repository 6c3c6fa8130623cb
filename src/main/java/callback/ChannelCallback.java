/*
 * Channel events a game implements: reconnecting, kickoff, speaking, membership changes, joining,
 * leaving and errors, with codes and messages where they fail.
 */
package callback;

import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;

import java.util.List;

/**
 * What happens in a channel, as the SDK tells the game; every call comes on the main thread.
 */
public interface ChannelCallback {
    void onStartReconnect();

    void onReconnect(ReconnectResult result);

    void onKickoff(int code, String message);

    void onSpeakingStart();

    void onSpeakingStop();

    void onMemberChange(String userId, MemberEventType memberEventType);

    void onJoinResult(String channelId, List<String> memberIdList);

    void onLeaveChannel(String channelId);

    void onJoinError(int code, String message);

    void onError(int code, String message);
}
