package chromecast.exceptions;

// Stand-in for the cast manager library's NoConnectionException: thrown when no cast device is connected.
public class NoConnectionException extends Exception {
}
