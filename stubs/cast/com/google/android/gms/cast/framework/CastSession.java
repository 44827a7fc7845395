/*
 * Stand-in for the Cast framework's CastSession (see CastContext): a connection to the CastReceiver.
 */
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CastSession {

    final String sessionId = UUID.randomUUID().toString();
    boolean connected;
    private final CastReceiver receiver;
    private final RemoteMediaClient remoteMediaClient;
    private final Map<String, Cast.MessageReceivedCallback> callbacks = new HashMap<>();

    CastSession(CastReceiver receiver) {
        this.receiver = receiver;
        remoteMediaClient = new RemoteMediaClient(receiver);
    }

    public boolean isConnected() {
        return connected;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? remoteMediaClient : null;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) throws IOException {
        if (!connected) {
            throw new IOException("Not connected to a device");
        }
        callbacks.put(namespace, callback);
    }

    /**
     * The receiver carries out the command and answers on the same namespace, on the main looper.
     */
    public PendingResult<Status> sendMessage(String namespace, String message) {
        if (!connected) {
            throw new IllegalStateException("Not connected to a device");
        }
        String answer;
        try {
            answer = receiver.onMessage(message);
        } catch (JSONException e) {
            return PendingResults.immediatePendingResult(new Status(CastStatusCodes.INVALID_REQUEST, e.getMessage()));
        }
        Cast.MessageReceivedCallback callback = callbacks.get(namespace);
        if (callback != null) {
            // The CastDevice argument of the callback is always null here, where the Cast
            // framework passes the receiver device.
            new Handler(Looper.getMainLooper()).post(() -> callback.onMessageReceived(null, namespace, answer));
        }
        return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
    }
}
