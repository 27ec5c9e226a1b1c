package com.google.android.gms.auth.api.signin.internal;

public class zzc {
    private int zzTp = 1;
    static int zzTo = 31;

    /**
     * Running hash from 1: multiply by 31, then add 1 for true, 0 for false.
     */
    public zzc zzP(boolean z) {
        this.zzTp = (zzTo * this.zzTp) + (!z ? 0 : 1);
        return this;
    }

    public zzc zzl(Object obj) {
        this.zzTp = (zzTo * this.zzTp) + (obj != null ? obj.hashCode() : 0);
        return this;
    }

    public int zzmd() {
        return this.zzTp;
    }
}
