/*
 * Wraps a FullADActivity in a final field; only same-package code can create it.
 */
package com.jalvedex.cross.internal;

/**
 * 用来持有引用
 *
 */
public final class ActivityHolder {
    public final FullADActivity activity;

    ActivityHolder(FullADActivity activity) {
        this.activity = activity;
    }
}
