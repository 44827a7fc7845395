/*
 * Stand-in for the Cast framework's RemoteMediaClient (see CastContext): loads a queue on the
 * CastReceiver.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastReceiver;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {

    private final CastReceiver receiver;

    public RemoteMediaClient(CastReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * The items' content ids become the receiver's queue, played from startIndex. A start index
     * outside the items fails and leaves the receiver as it was.
     */
    public PendingResult<MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        // The repeatMode and customData arguments are ignored, where the Cast framework sends both
        // to the receiver with the queue.
        Status status;
        if (startIndex < 0 || startIndex >= items.length) {
            status = new Status(CastStatusCodes.INVALID_REQUEST);
        } else {
            List<String> ids = new ArrayList<>();
            for (MediaQueueItem item : items) {
                ids.add(item.getMedia().getContentId());
            }
            receiver.load(ids, startIndex);
            status = new Status(CommonStatusCodes.SUCCESS);
        }
        return PendingResults.immediatePendingResult(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public JSONObject getCustomData() {
                return null;
            }
        });
    }

    public interface MediaChannelResult extends Result {
        JSONObject getCustomData();
    }
}
