/*
 * Stand-in for the Cast receiver device and the receiver app it runs (see CastContext): it keeps a
 * queue of video ids, the current index, its status and its volume, and speaks the custom channel's
 * JSON commands.
 */
package com.google.android.gms.cast.framework;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CastReceiver {

    public static final int IDLE = 0;
    public static final int PLAYING = 1;
    public static final int PAUSED = 2;
    public static final int BUFFERING = 3;

    /** False makes a start or resume fail, as a device out of reach does. */
    public boolean reachable = true;
    public final List<String> queue = new ArrayList<>();
    public int currentIndex;
    public int status = IDLE;
    public double volume = 0.5;

    public void load(List<String> ids, int startIndex) {
        queue.clear();
        queue.addAll(ids);
        play(startIndex);
    }

    void stop() {
        status = IDLE;
    }

    void stepVolume(double step) {
        volume = Math.max(0, Math.min(1, volume + step));
    }

    /**
     * Carries out one command and answers with the state it leaves: status, currentItemIndex and
     * videoId.
     */
    String onMessage(String message) throws JSONException {
        JSONObject json = new JSONObject(message);
        int command = json.getInt("command");
        switch (command) {
            case 0: // STOP
                stop();
                break;
            case 1: // PLAY
                play(json.getInt("index"));
                break;
            case 2: // PAUSE
                status = PAUSED;
                break;
            case 3: // NEXT
                play(currentIndex + 1);
                break;
            case 4: // PREVIOUS
                play(currentIndex - 1);
                break;
            case 5: // GET_CURRENT_STATE
                break;
            case 6: // NEW_QUEUE
                JSONArray ids = json.getJSONArray("queue");
                List<String> newQueue = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) {
                    newQueue.add(ids.getString(i));
                }
                load(newQueue, 0);
                break;
            default:
                throw new JSONException("Unknown command " + command);
        }
        return new JSONObject()
                .put("status", status)
                .put("currentItemIndex", currentIndex)
                .put("videoId", queue.isEmpty() ? "" : queue.get(currentIndex))
                .toString();
    }

    private void play(int index) {
        int size = queue.size();
        currentIndex = size == 0 ? 0 : Math.floorMod(index, size);
        status = size == 0 ? IDLE : PLAYING;
    }
}
