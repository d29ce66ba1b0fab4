package interfaces;

import android.content.Intent;

/**
 * This class represents an Interface that is responsible for defining the operations of classes that enable sharing
 * capabilities.
 */
public interface ShareInterface {

    /**
     * This method is responsible to return an intent to send.
     * @return Returns the intent that is to be used.
     */
    Intent getShareIntent();

    /**
     * This method is responsible to return the header of the article.
     * @return Returns the header of the article.
     */
    String getHeader();

    /**
     * This method is responsible to return the share url.
     * @return Returns the share url.
     */
    String getShareUrl();
}
