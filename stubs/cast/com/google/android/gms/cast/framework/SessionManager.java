/*
 * Stand-in for the Cast framework's SessionManager (see CastContext). startSession and resumeSession
 * are the device's side: what the device chooser and a session left running on the receiver do.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastStatusCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class SessionManager {

    /** The receiver device that sessions connect to. */
    public final CastReceiver receiver = new CastReceiver();
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession currentSession;

    SessionManager() {
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * The sessionClass argument is ignored and every listener hears every session, where the Cast
     * framework passes a listener only sessions of that class.
     */
    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.remove(listener);
    }

    /** A session started on the receiver, or a failed start when it can't be reached. */
    public void startSession() {
        CastSession session = new CastSession(receiver);
        notifyListeners(listener -> listener.onSessionStarting(session));
        if (connect(session)) {
            notifyListeners(listener -> listener.onSessionStarted(session, session.sessionId));
        } else {
            notifyListeners(listener -> listener.onSessionStartFailed(session, CastStatusCodes.NETWORK_ERROR));
        }
    }

    /** The session still running on the receiver is joined again, or fails when it can't be reached. */
    public void resumeSession() {
        CastSession session = currentSession != null ? currentSession : new CastSession(receiver);
        notifyListeners(listener -> listener.onSessionResuming(session, session.sessionId));
        if (connect(session)) {
            notifyListeners(listener -> listener.onSessionResumed(session, false));
        } else {
            notifyListeners(listener -> listener.onSessionResumeFailed(session, CastStatusCodes.NETWORK_ERROR));
        }
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        notifyListeners(listener -> listener.onSessionEnding(session));
        currentSession = null;
        session.connected = false;
        if (stopCasting) {
            receiver.stop();
        }
        notifyListeners(listener -> listener.onSessionEnded(session, 0));
    }

    private boolean connect(CastSession session) {
        session.connected = receiver.reachable;
        currentSession = session.connected ? session : null;
        return session.connected;
    }

    private void notifyListeners(Consumer<SessionManagerListener<CastSession>> call) {
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            call.accept(listener);
        }
    }
}
