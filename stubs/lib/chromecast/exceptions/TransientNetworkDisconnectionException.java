package chromecast.exceptions;

// Stand-in for the cast manager library's TransientNetworkDisconnectionException: thrown when the connection to the cast device is briefly lost.
public class TransientNetworkDisconnectionException extends Exception {
}
