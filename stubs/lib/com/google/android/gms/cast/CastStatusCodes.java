package com.google.android.gms.cast;

// Stand-in for Google Play services' CastStatusCodes: the status code of a successful cast request.
public final class CastStatusCodes {

    public static final int SUCCESS = 0;

    private CastStatusCodes() {}
}
