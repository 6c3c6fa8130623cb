/*
 * Wraps a session listener so that once a guest session reports an available token, handling
 * passes to GameSdk.onGuestSessionProcessed along with the wrapped listener. OPENING is ignored,
 * the two error states are forwarded unchanged, and any other state is dropped without telling the
 * wrapped listener.
 */
package com.zalsabex.sdk;

import com.zalsabex.sdk.helper.Logger;

/**
 * this callback is used to bind platform to the session when guest is logged in
 */

class GuestBindCallback implements ZalsabexSdk.SessionListener {

    final ZalsabexSdk.SessionListener delegate;

    GuestBindCallback(ZalsabexSdk.SessionListener listener)
    {
        this.delegate = listener;
    }
    @Override
    public void onSessionProcessed(ZalsabexSdk session, Exception exception) {
        if (session.getState() == SessionState.TOKEN_AVAILABLE) {
            Logger.info("obtain valid platfor token, start to bind guest");
            // The delegate gets no callback here; GameSdk is given it to notify later.
            GameSdk.onGuestSessionProcessed(delegate);
            return;
        }

        if (session.getState() == SessionState.OPENING) {
            return;
        }

        if (session.getState() == SessionState.CLOSED_WITH_ERROR) {
            delegate.onSessionProcessed(session, exception);
            return;
        }

        if (session.getState() == SessionState.INSPECTION_WITH_ERROR) {
            delegate.onSessionProcessed(session, exception);
            return;
        }
    }
}
