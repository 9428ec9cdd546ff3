package com.pelnenix.bearing.client.annotation;

/**
 * Names the database a query works on.
 */
public @interface DBContext {

    enum DBContextType {
        EVENT
    }
}
