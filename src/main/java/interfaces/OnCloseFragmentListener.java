package interfaces;

/**
 * This interface is responsible to signal to activity that the fragment is to be closed
 */
public interface OnCloseFragmentListener {

    /**
     * Method responsible to indicate to the activity that the fragment is to be closed
     */
    void onCloseFragment(String message);
}
