package com.google.android.gms.auth.api.signin.internal;

public class HashAccumulator {
    private int hash = 1;
    static int multiplier = 31;

    /**
     * Running hash from 1: multiply by 31, then add 1 for true, 0 for false.
     */
    public HashAccumulator addBoolean(boolean value) {
        this.hash = (multiplier * this.hash) + (!value ? 0 : 1);
        return this;
    }

    public HashAccumulator addObject(Object obj) {
        this.hash = (multiplier * this.hash) + (obj != null ? obj.hashCode() : 0);
        return this;
    }

    public int hash() {
        return this.hash;
    }
}
