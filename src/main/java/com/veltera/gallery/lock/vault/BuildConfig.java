package com.veltera.gallery.lock.vault;

public final class BuildConfig {
    /**
     * Whether this build is in debug mode (<code>false</code>).
     */
    public static final boolean DEBUG = false;
}
