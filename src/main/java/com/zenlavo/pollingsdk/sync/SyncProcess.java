package com.zenlavo.pollingsdk.sync;

import android.content.Context;

import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.storage.StorageManager;

import java.net.MalformedURLException;
import java.net.URL;

/** Base of the sync processes: points the network at the server and owns the storage manager. */
public abstract class SyncProcess {

    protected final StorageManager storageManager;
    private volatile boolean dirtyStorage;

    /** Reads the base URL from the system property pollingsdk.baseUrl; a malformed one throws. */
    protected SyncProcess(Context context) throws MalformedURLException {
        String base = System.getProperty("pollingsdk.baseUrl", "http://localhost:18089/polling/");
        Network.setBaseUrl(new URL(base.endsWith("/") ? base : base + "/"));
        storageManager = new StorageManager(context);
    }

    public boolean isDirtyStorage() {
        return dirtyStorage;
    }

    public void setDirtyStorage(boolean dirtyStorage) {
        this.dirtyStorage = dirtyStorage;
    }
}
