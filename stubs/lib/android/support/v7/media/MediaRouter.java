package android.support.v7.media;

// Stand-in for mediarouter-v7's MediaRouter: the types only (RouteInfo is a callback parameter type).
public final class MediaRouter {

    private MediaRouter() {}

    public static class RouteInfo {
    }
}
