/*
 * Models the signaling connection lifecycle with a fixed table of allowed moves. The forward path
 * is DISCONNECTED, CONNECTING, AUTHENTICATING, READY, JOINING, JOINED. Each state from CONNECTING
 * through JOINED may also drop to DISCONNECTED or CLOSED, while DISCONNECTED may only go to
 * CONNECTING. transition applies a move only if canTransitionTo allows it.
 */
package app.signaling;

import java.util.EnumSet;
import java.util.Set;

import timber.log.Timber;

/**
 * 信令连接状态枚举
 * 管理从断开到成功登录的全部状态转换
 */
public enum Session {
    DISCONNECTED,           // 断开连接
    CONNECTING,             // 正在连接
    AUTHENTICATING,         // 认证中
    READY,                  // 准备就绪（已认证）
    JOINING,                // 加入频道中
    JOINED,                 // 频道登录成功
    /**
     * Declaration order matters, because isAtLeastReady and isAtLeastJoined compare ordinals.
     */
    CLOSED;                 // 已关闭

    private static final Set disconnectedNext = EnumSet.of(CONNECTING);

    private static final Set connectingNext = EnumSet.of(AUTHENTICATING, DISCONNECTED, CLOSED);

    private static final Set authenticatingNext = EnumSet.of(READY, DISCONNECTED, CLOSED);

    private static final Set readyNext = EnumSet.of(JOINING, DISCONNECTED, CLOSED);

    private static final Set joiningNext = EnumSet.of(JOINED, DISCONNECTED, CLOSED);

    private static final Set joinedNext =  EnumSet.of(DISCONNECTED, CLOSED);

    /**
     * 状态转换方法
     */
    public static Session transition(Session current, Session target) {
        // A refused move is not an error: the caller gets current back, so a request to move from
        // JOINED to JOINING leaves the state at JOINED and logs a warning.
        if (current.canTransitionTo(target)) {
            Timber.tag("SignalingState").d("State transition: %s -> %s", current, target);
            return target;
        }
        Timber.tag("SignalingState").w("Invalid state transition: %s -> %s, staying in %s", current, target, current);
        return current;
    }

    /**
     * 检查是否可以从当前状态转换到目标状态
     */
    public boolean canTransitionTo(Session target) {
        // CLOSED has no case and falls through to false, so nothing leaves CLOSED. A move to the
        // same state is also refused, because no set contains its own state.
        switch (this) {
            case DISCONNECTED:return disconnectedNext.contains(target);
            case CONNECTING:return connectingNext.contains(target);
            case AUTHENTICATING:return authenticatingNext.contains(target);
            case READY:return readyNext.contains(target);
            case JOINING:return joiningNext.contains(target);
            case JOINED:return joinedNext.contains(target);
        }
        return false;
    }

    /**
     * 检查是否处于加入中或已加入状态
     */
    public boolean isJoiningOrJoined() {
        return this == JOINING || this == JOINED;
    }

    /**
     * 检查是否处于已加入或更高级别状态
     */
    public boolean isAtLeastJoined() {
        // Because this compares ordinals, CLOSED also counts as at least joined.
        return this.ordinal() >= JOINED.ordinal();
    }

    /**
     * 检查是否处于活动状态（既未断开也未关闭）
     */
    public boolean isActive() {
        return this != DISCONNECTED && this != CLOSED;
    }

    /**
     * 检查是否处于 READY 或更高级别状态
     */
    public boolean isAtLeastReady() {
        // True for READY, JOINING and JOINED, and also for CLOSED, which is declared last.
        return this.ordinal() >= READY.ordinal();
    }
}
