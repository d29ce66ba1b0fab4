package com.google.android.gms.ads.doubleclick;

// Stand-in for Google Play services' PublisherAdView: the type only (the app declares a field of it).
public class PublisherAdView {
}
