package chromecast.exceptions;

// Stand-in for the cast manager library's CastException: thrown when a cast request failed.
public class CastException extends Exception {
}
