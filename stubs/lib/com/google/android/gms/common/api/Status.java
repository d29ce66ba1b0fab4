package com.google.android.gms.common.api;

// Stand-in for Google Play services' api Status: the status code of a request.
public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
