package interfaces;

/**
 * This class represents an Interface that is responsible for defining the operations of class that enable Chromecast
 */
public interface ChromecastInterface {

    /**
     * This method is responsible to configure the initial state for the Chromecast object.
     */
    void configureChromecast();

    /**
     * This method is responsible to return the Chromecast ApplicationID.
     * @return Returns the Chromecast ApplicationID.
     */
    String getChromecastApplicationId();

}
