/*
 * Stand-in for the Cast framework (com.google.android.gms:play-services-cast-framework), which loads
 * its code from an installed Google Play services app and talks to a Cast device: neither can be had
 * here. Only the members that WatchNow calls; the sessions connect to the stand-in CastReceiver.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.KeyEvent;

/**
 * One shared instance per application.
 */
public class CastContext {

    private static CastContext sharedInstance;
    private final Context application;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context application) {
        this.application = application;
    }

    public static CastContext getSharedInstance(Context context) {
        Context application = context.getApplicationContext();
        // Unlike the real CastContext, which keeps one instance per process, this one is replaced
        // whenever the application changes, as with each Robolectric test.
        if (sharedInstance == null || sharedInstance.application != application) {
            sharedInstance = new CastContext(application);
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * While a session is connected, a volume key steps the receiver's volume and is consumed.
     */
    public boolean onDispatchVolumeKeyEventBeforeJellyBean(KeyEvent event) {
        CastSession session = sessionManager.getCurrentCastSession();
        int key = event.getKeyCode();
        if (session == null || !session.isConnected()
                || (key != KeyEvent.KEYCODE_VOLUME_UP && key != KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            sessionManager.receiver.stepVolume(key == KeyEvent.KEYCODE_VOLUME_UP ? 0.05 : -0.05);
        }
        return true;
    }
}
