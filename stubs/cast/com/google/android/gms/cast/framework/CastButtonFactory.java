/*
 * Stand-in for the Cast framework's CastButtonFactory (see CastContext). The real button opens the
 * device chooser or the stop-casting dialog; here a click starts a session with the receiver, or
 * ends the current one.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    /**
     * Unlike the real factory, which attaches a media-route action provider, this sets a click
     * listener toggling sessions.
     */
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        item.setOnMenuItemClickListener(clicked -> {
            SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
            if (sessionManager.getCurrentCastSession() == null) {
                sessionManager.startSession();
            } else {
                sessionManager.endCurrentSession(true);
            }
            return true;
        });
        return item;
    }
}
