package com.pelnenix.bearing.client.util.resource.loadable;

/** Something a drawable can be loaded from. */
public interface ILoadable {
    /** Whether there is something to load. */
    boolean exists();
}
