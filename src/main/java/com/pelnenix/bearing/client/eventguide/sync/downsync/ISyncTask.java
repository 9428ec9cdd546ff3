package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

/** A download sync step; sync(Messenger) reports completion to the messenger. */
public interface ISyncTask {

    void sync() throws InterruptedException;

    void sync(Messenger replyTo) throws InterruptedException;

    void interrupt();
}
