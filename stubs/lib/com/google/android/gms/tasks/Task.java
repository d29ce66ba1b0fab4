package com.google.android.gms.tasks;

// Stand-in for Google Play services' tasks Task: the outcome of an asynchronous request.
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();
}
