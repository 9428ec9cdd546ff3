package com.pelnenix.bearing.client.util.resource.loadable;

import java.io.File;

/** The event theme's image file that replaces a resource; it exists only while the file is there. */
public class ThemedImageLoadable extends ResLoadable {
    private final File file;

    public ThemedImageLoadable(File file, int resId) {
        super(resId);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public boolean exists() {
        return file.isFile();
    }
}
