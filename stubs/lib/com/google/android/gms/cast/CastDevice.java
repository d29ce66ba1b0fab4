package com.google.android.gms.cast;

// Stand-in for Google Play services' CastDevice: a cast device known by its friendly name.
public final class CastDevice {

    private final String friendlyName;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
