package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.util.CCLogger;

/** Messages that sync tasks send to their callers. */
public class SyncTaskHelper {

    private static final String TAG = SyncTaskHelper.class.getSimpleName();

    public static final int MSG_SYNC_DONE = 1;

    /** Sends MSG_SYNC_DONE with the task's class name under "task"; a null replyTo is skipped. */
    public static void sendDoneMessage(ISyncTask task, Messenger replyTo) {
        if (replyTo == null) {
            return;
        }
        Message message = Message.obtain(null, MSG_SYNC_DONE);
        Bundle data = new Bundle();
        data.putString("task", task != null ? task.getClass().getName() : null);
        message.setData(data);
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "sendDoneMessage", "could not send done message", e);
        }
    }
}
