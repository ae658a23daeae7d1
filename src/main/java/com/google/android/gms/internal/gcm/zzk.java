package com.google.android.gms.internal.gcm;

final class zzk extends zzg {
    zzk() {
    }

    @Override
    public final void zzd(Throwable th, Throwable th2) {
        // Adds th2 to th's suppressed exceptions.
        th.addSuppressed(th2);
    }
}
