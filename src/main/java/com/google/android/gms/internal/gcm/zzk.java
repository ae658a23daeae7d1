package com.google.android.gms.internal.gcm;

import android.support.v4.graphics.ColorUtils$$ExternalSyntheticBackport0;

final class zzk extends zzg {
    zzk() {
    }

    @Override
    public final void zzd(Throwable th, Throwable th2) {
        // Passes both throwables, in this order, to the backport helper.
        ColorUtils$$ExternalSyntheticBackport0.m(th, th2);
    }
}
