package com.lorredex.push.location;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Waits for a given number of pending results and runs the callback once, when the last of them
 * has arrived.
 */
class ResultHandler {
    private final AtomicInteger remaining;
    private final DisconnectCallback callback;

    /**
     * count must equal the number of check calls. With 0 the callback never runs, since the first
     * result takes the count to -1.
     */
    ResultHandler(int count, DisconnectCallback callback) {
        this.remaining = new AtomicInteger(count);
        this.callback = callback;
    }

    void check(PendingResult<Status> result) {
        result.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // Every result counts, failed or not. The counter is atomic because results may
                // arrive on different threads.
                if (remaining.decrementAndGet() == 0) {
                    callback.onSuccess();
                }
            }
        });
    }
}
